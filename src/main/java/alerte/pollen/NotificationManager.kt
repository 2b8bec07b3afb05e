/*
 * Turns a stored alert into a pollen notification when today's forecast for the alert's city meets
 * the alert's settings. notify looks up the alert, loads its city's forecast and checks it with
 * shouldNotify. It then builds the title and text and posts them through createNotification, which
 * attaches a share action from createShareIntent. createNotificationChannel must have run first on
 * Android 8.0 and later, because the builder uses CHANNEL_ID and the system drops notifications
 * whose channel does not exist.
 */
package alerte.pollen

import alerte.pollen.alert_legacy.dailyForecastNotification.DAILY_FORECAST_NOTIFICATION_ID
import alerte.pollen.cityForecast.CityForecastActivity
import alerte.pollen.data.repository.AlertRepository
import alerte.pollen.data.repository.CityRepository
import alerte.pollen.domain.entities.emptyCityForecast
import alerte.pollen.domain.interactor.GetCityForecastInteractor
import alerte.pollen.domain.interactor.alerts.FindAlertInteractor
import alerte.pollen.utils.PollenUtil.getForecastMaxPollen
import alerte.pollen.utils.PollenUtil.getRisk

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat

import io.reactivex.Single

import timber.log.Timber

class NotificationManager(val context: Context) {

    /**
     * Emits true only when a notification was posted, and the posting happens as a side effect
     * inside the chain; a missing alert, a missing city id or a forecast that fails shouldNotify
     * all end in false.
     */
    fun notify(alertId: Int): Single<Boolean> {

        return FindAlertInteractor(AlertRepository).setAlertId(alertId).buildUseCase()
                .flatMap { opFindAlert ->

                    opFindAlert.data?.city?.id?.let {
                        Timber.d("======> FindAlertInteractor city.id = $it currentThread = ${Thread.currentThread().name}")
                        // The inner it is the loaded forecast and shadows the city id, so the pair
                        // carries the forecast and the alert into the next step.
                        GetCityForecastInteractor(context, CityRepository).setCityId(it).buildUseCase()
                                .flatMap { Single.just(Pair(it, opFindAlert.data)) }
                    } ?: kotlin.run {
                        Timber.d("======> FindAlertInteractor city.id = NOT FOUND currentThread = ${Thread.currentThread().name}")
                        // Without a city id, a placeholder forecast is paired instead, so the next
                        // step still runs and decides by the forecast's cityId.
                        Single.just(emptyCityForecast("") to opFindAlert.data)
                    }
                }.flatMap { cityForecastAndAlert ->
                    cityForecastAndAlert.second?.let { alert ->
                        if (cityForecastAndAlert.first.cityId.isNotEmpty()) {
                            val cityForecast = cityForecastAndAlert.first
                            if (shouldNotify(cityForecast, alert)) {
                                // The first key of the forecast map is taken as today, the same
                                // entry shouldNotify reads; keys.first() throws on an empty map.
                                val key = cityForecast.forecast.keys.first()
                                val todayForecast = cityForecast.forecast[key]!!
                                val maxPollen = getForecastMaxPollen(todayForecast, emptyList())
                                // When no pollen is found, the name becomes empty, and
                                // createShareIntent turns that into the no-active-pollen message.
                                val maxPollenName = maxPollen.first?.name ?: ""
                                val maxPollenValue = maxPollen.second

                                val cityName = cityForecastAndAlert.first.cityName.capitalize()

                                createNotification("Pollen $cityName", buildDescription(context, maxPollenName, maxPollenValue), maxPollenName, maxPollenValue, cityName)
                                return@flatMap Single.just(true)
                            }
                        }
                    }

                    Timber.d("======> GetCityForecastInteractor cityForecast = NOT FOUND currentThread = ${Thread.currentThread().name}")
                    Single.just(false)
                }
    }

    fun createNotificationChannel() {
        val notificationManager: android.app.NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager

        // Channels exist only from API 26; below that, NotificationCompat ignores the channel id
        // and uses the priority set on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.channel_name)
            val description = context.getString(R.string.channel_description)
            val importance = android.app.NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = description
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun createNotification(title: String, description: String, pollenName: String, pollenValue: Int, cityName: String) {
        val notificationManager: android.app.NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager

        val notifBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo_notif)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher_face))
                .setContentTitle(title)
                .setContentText(description)
                .setWhen(System.currentTimeMillis()) // Set the time stamp
                .setShowWhen(true) // Show the timestamp
                .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE) // Set the Notification options
                .setLights(Color.RED, 100, 3000) // Set the LED options
                .setAutoCancel(false)
                .setCategory(Notification.CATEGORY_ALARM)
                .addAction(
                        R.drawable.ic_share_white_24dp, context.getString(R.string.send_to),
                        createShareIntent(context, pollenName, pollenValue, cityName)
                )

        // A priority on every version; the channel's importance is set with the channel.
        notifBuilder.priority = NotificationCompat.PRIORITY_HIGH

        val resultIntent = Intent(context, CityForecastActivity::class.java)

        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for this
        // activity, so only the one built now stays valid.
        val resultPendingIntent = PendingIntent.getActivity(
                context,
                0,
                resultIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        notifBuilder.setContentIntent(resultPendingIntent)
        // With a fixed id, each new alert replaces the notification already shown rather than
        // stacking.
        notificationManager.notify(DAILY_FORECAST_NOTIFICATION_ID, notifBuilder.build())
    }

    fun buildDescription(c: Context, pollenName: String, pollenValue: Int): String {
        val today = c.getString(R.string.today)
        // The text shows the value out of 10, while getRisk is passed ten times it; for example, 7
        // gives getRisk(c, 70) and the suffix " <name> 7/10".
        val maxRisk = getRisk(c, pollenValue * 10)

        val pollenString = " $pollenName $pollenValue/10"
        return "$today $maxRisk$pollenString"
    }

    fun createShareIntent(
            c: Context,
            pollenName: String,
            pollenValue: Int,
            cityName: String
    ): PendingIntent {

        val text = if (pollenName.isEmpty()) {
            c.resources.getString(R.string.share_forecast_no_active_pollen_found_for_city, cityName)
        } else {
            c.resources.getString(R.string.share_forecast_with_active_pollen, pollenName, cityName, pollenValue.toString())
        }

        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.type = "text/plain"
        // Wrapping the intent in a chooser makes the system ask for a target app each time.
        val send = Intent.createChooser(intent, c.resources.getText(R.string.send_to))
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing pending intent, so the
        // share text follows the latest forecast.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(c, 0, send, flags)
    }

    companion object {
        /**
         * Changing this value creates a separate channel on devices that already have the old one.
         */
        val CHANNEL_ID: String = "alerte-pollen-channel-310719"
    }
}
