/*
 * Turns a saved alert into a posted Android notification when the city's forecast warrants it.
 * observeCityForecast looks up the alert, fetches the forecast and applies shouldNotify. For each
 * forecast result it emits true after posting, or false otherwise. showNotification builds the
 * notification with a tap intent into MainActivity and a share action, both immutable
 * PendingIntents. createChannel must have run first, since on Android 8 and later a notification
 * posted to a missing channel is not shown.
 */
package pollen.notify

import E4.w_2
import alerte.pollen.MainActivity
import alerte.pollen.R
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.core.app.NotificationCompat
import app.alerts.AlertManager
import app.alerts.ForecastCache
import app.pollen2.getForecastMaxPollen
import app.pollen2.getPollenName
import app.pollen2.getRiskLabel
import app.types.Route
import kotlinx.coroutines.flow.flow
import p5.a_2

class AlertNotifier(val context: Context) {

    /**
     * The flow is cold, so nothing is fetched until it is collected. Each alert emission starts a
     * new forecast collection, so one alert can emit several results. A forecast that is neither
     * success nor failure emits nothing.
     */
    fun observeCityForecast(alertId: Int) = flow<Boolean> {
        AlertManager().findAlertById(alertId).collect { alert ->
            val placeId = alert?.cityId
            if (alert == null || placeId == null) {
                a_2.a("======> notify city.id = NOT FOUND")
                emit(false)
                return@collect
            }
            a_2.a("======> notify city.id = $placeId")
            ForecastCache().fetchCityForecast(placeId, true).collect { forecast ->
                if (forecast.isSuccess) {
                    val cityForecast = forecast.value!!
                    val shouldNotify = shouldNotify(cityForecast, alert)
                    a_2.a("======> notify shouldNotify = $shouldNotify")
                    if (shouldNotify) {
                        val dateKey = cityForecast.forecast.keys.firstOrNull() ?: return@collect
                        val dateForecast = cityForecast.forecast.get(dateKey)!!
                        // The value from this pair drives both the message and the share text. If
                        // no pollen comes back, friendlyName stays empty and the share action
                        // falls back to the city-only text.
                        val (bigPollen, highestValue) = getForecastMaxPollen(dateForecast, emptyList())
                        val bigPollenName = bigPollen?.name ?: ""
                        val friendlyName = bigPollen?.let { getPollenName(it, context) } ?: ""
                        val cityName = w_2.u(cityForecast.cityName)
                        showNotification(
                            "Pollen $cityName",
                            buildMessage(context, friendlyName, highestValue),
                            friendlyName,
                            highestValue,
                            cityName
                        )
                        emit(true)
                    } else {
                        a_2.a("======> notify shouldNotify = false")
                        emit(false)
                    }
                } else if (forecast.isFailure) {
                    a_2.b(forecast.exception)
                    emit(false)
                }
            }
        }
    }

    private fun buildMessage(context: Context, pollen: String, value: Int): String {
        // The value is scaled by ten for the risk label: for example, value 7 asks for the label
        // for 70, and the message ends with "7/10".
        return "${context.getString(R.string.alert_message_prefix)} ${getRiskLabel(context, value * 10)} $pollen $value/10"
    }

    private fun showNotification(
        title: String,
        message: String,
        pollenName: String,
        pollenValue: Int,
        cityName: String
    ) {
        val notifyManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_icon)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.notification_large_icon))
            .setContentTitle(title)
            .setContentText(message)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            .setLights(Color.RED, 100, 3000)
            .setAutoCancel(false)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .addAction(
                R.drawable.share_icon,
                context.getString(R.string.share),
                createShareIntent(context, pollenName, pollenValue, cityName)
            )
        builder.setPriority(4)
        builder.setContentIntent(createContentIntent(cityName))
        // The fixed id means each new alert replaces the notification already shown instead of
        // adding another.
        notifyManager.notify(4567, builder.build())
    }

    fun createContentIntent(cityName: String?): PendingIntent {
        val appIntent = Intent(context, MainActivity::class.java)
        appIntent.action = Intent.ACTION_MAIN
        appIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        appIntent.putExtra("INTENT_KEY_FORECAST_CITY_ID", cityName)
        appIntent.putExtra("route", Route.CITY_FORECAST.value())
        // Clearing the task restarts the app at MainActivity rather than resuming whatever screen
        // was open.
        appIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        // FLAG_UPDATE_CURRENT swaps the latest extras into a matching existing PendingIntent, so a
        // tap carries the newest city. FLAG_IMMUTABLE is required when targeting Android 12 and
        // later.
        return PendingIntent.getActivity(
            context,
            0,
            appIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun createChannel() {
        val notifyManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val name = context.getString(R.string.channel_name)
        val description = context.getString(R.string.channel_description) // Description
        val importance = NotificationManager.IMPORTANCE_HIGH
        val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
        mChannel.description = description
        // If the channel already exists, this updates its name and description but keeps the
        // importance the user may have changed.
        notifyManager.createNotificationChannel(mChannel)
    }

    // Returns the PendingIntent for sharing the forecast
    fun createShareIntent(
        context: Context,
        pollenName: String,
        pollenValue: Int,
        cityName: String
    ): PendingIntent {
        val appIntent = Intent()
        // An empty pollen name, as when no top pollen was found, selects the city-only share text.
        val text = if (pollenName.isEmpty()) {
            context.resources.getString(R.string.share_text_city, cityName)
        } else {
            context.resources.getString(R.string.share_text_pollen, pollenName, cityName, pollenValue.toString())
        }
        appIntent.action = Intent.ACTION_SEND
        appIntent.putExtra(Intent.EXTRA_TEXT, text)
        appIntent.type = "text/plain"

        // Wrapping the intent in a chooser lets the user pick the target app each time instead of
        // using a remembered default.
        val chooser = Intent.createChooser(appIntent, context.resources.getText(R.string.share))
        return PendingIntent.getActivity(
            context,
            0,
            chooser,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    companion object {
        /**
         * createChannel and the notification builder both use this id. Changing it creates a
         * separate channel and leaves the user's old settings behind.
         */
        const val CHANNEL_ID = "alerte-pollen-channel-310719"
    }
}
