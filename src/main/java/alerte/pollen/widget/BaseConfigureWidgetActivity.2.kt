package alerte.pollen.widget

import alerte.pollen.R
import alerte.pollen.cityForecast.CityForecastActivity
import alerte.pollen.data.repository.CityRepository
import alerte.pollen.domain.entities.CityForecast
import alerte.pollen.domain.enums.Pollen
import alerte.pollen.domain.interactor.GetCityForecastInteractor
import alerte.pollen.utils.DateUtil.formatDatetimeHuman
import alerte.pollen.utils.PollenUtil.activePollens
import alerte.pollen.utils.PollenUtil.countPollen
import alerte.pollen.utils.PollenUtil.getRisk
import alerte.pollen.utils.PollenUtil.localizedName
import alerte.pollen.utils.PollenUtil.userSensitivesPollen
import alerte.pollen.utils.getPref

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

import java.util.Date

import timber.log.Timber

/**
 * Layout choice is by size: SMALL uses widget_small, any other size uses widget_large.
 */
fun triggerWidgetUpdate(context: Context, cityId: String, widgetId: Int, widgetSize: WidgetSize) {
    Timber.d("====> triggerWidgetUpdate cityId=$cityId widgetId=$widgetId widgetSize=$widgetSize")
    val appWidgetManager = AppWidgetManager.getInstance(context)
    val widgetLayoutId = if (widgetSize == WidgetSize.SMALL) {
        R.layout.widget_small
    } else {
        R.layout.widget_large
    }
    val views =
        RemoteViews(context.packageName, widgetLayoutId)

    // The forecast arrives asynchronously, and the widget is pushed only from onSuccess. On error
    // the stack trace is printed and the widget keeps its previous content.
    GetCityForecastInteractor(context, CityRepository).setCityId(cityId)
        .execute(object : SingleObserver<CityForecast> {
            override fun onSuccess(cityForecast: CityForecast) {
                Timber.d("=====> onSuccess")
                // The count covers only the pollens in userSensitivesPollen, not every pollen in
                // the forecast.
                val pollen = cityForecast.countPollen(userSensitivesPollen)
                val cityName =
                    cityForecast.cityName.toLowerCase().capitalize()
                val cityId = cityForecast.cityId
                setupWidget(
                    context,
                    widgetId,
                    widgetLayoutId,
                    views,
                    pollen,
                    cityName,
                    cityForecast.activePollens,
                    cityForecast.updated,
                    cityId,
                )
                appWidgetManager.updateAppWidget(widgetId, views)
            }

            override fun onError(e: Throwable) {
                e.printStackTrace();
            }

            override fun onSubscribe(d: Disposable) {
            }
        })
}


/**
 * Fills one widget's RemoteViews. Any layout id other than widget_large is treated as the small
 * layout. The caller still has to push the views with updateAppWidget.
 */
fun setupWidget(
    context: Context,
    widgetId: Int,
    widgetLayoutId: Int,
    views: RemoteViews,
    pollen: Int,
    cityName: String,
    activePollens: MutableMap<Pollen, Int>,
    forecastUpdated: Date?,
    cityId: String
) {
    Timber.d("=====> setupWidget pollen $pollen cityName $cityName cityId $cityId activePollens=$activePollens")
    val intent = Intent(context, CityForecastActivity::class.java)
    intent.putExtra("INTENT_KEY_FORECAST_CITY_ID", cityId)
    // The widget id is the request code, so each widget gets its own PendingIntent. Extras are not
    // part of PendingIntent matching, so with a shared request code FLAG_UPDATE_CURRENT would
    // overwrite one widget's city id with another's. FLAG_IMMUTABLE is required for apps targeting
    // Android 12 and later.
    val pendingIntent: PendingIntent = PendingIntent.getActivity(
        context, widgetId, intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    if (widgetLayoutId == R.layout.widget_large) {
        views.setOnClickPendingIntent(R.id.widgetLargeRootView, pendingIntent);
        views.setTextViewText(R.id.widgetLargeCityName, cityName)
        // getRisk receives the count scaled by ten, for example 3 becomes 30.
        views.setTextViewText(R.id.widgetLargePollenRisk, context.getRisk(pollen * 10))
        views.setTextViewText(
            R.id.widgetLargePollenLevel,
            String.format(context.getString(R.string.pollen_level, pollen))
        )
        views.displayPollensInfo(activePollens)
        // Without an update date the line is hidden rather than left with stale text.
        if (forecastUpdated != null) {
            views.setViewVisibility(R.id.widgetLargeUpdateTime, View.VISIBLE)
            views.setTextViewText(
                R.id.widgetLargeUpdateTime,
                String.format(
                    context.getString(
                        R.string.updated_at,
                        forecastUpdated.formatDatetimeHuman()
                    )
                )
            )
        } else {
            views.setViewVisibility(R.id.widgetLargeUpdateTime, View.GONE)
        }
    } else {
        views.setOnClickPendingIntent(R.id.widgetSmallRootView, pendingIntent);
        views.setTextViewText(R.id.widgetSmallCityName, cityName)
        views.setTextViewText(R.id.widgetSmallPollenRisk, context.getRisk(pollen * 10))
        views.setTextViewText(
            R.id.widgetSmallPollenLevel,
            String.format(context.getString(R.string.pollen_level, pollen))
        )
    }
    // Styling runs last so the stored style overrides the layout's default colours and sizes on
    // the views set above.
    applyWidgetStyle(context, widgetId, widgetLayoutId, views)
}

fun applyWidgetStyle(
    context: Context,
    widgetId: Int,
    widgetLayoutId: Int,
    views: RemoteViews
) {
    // The style is stored per widget as JSON under this key. A missing or blank value skips all
    // styling and leaves the layout defaults.
    val json = context.getPref().getString("AP_WIDGET_FORECAST_STYLE_$widgetId", "")
    if (json != null && json.isNotBlank()) {
        val widgetStyle = WidgetStyle.fromJson(json)
        Timber.d("=====> applyWidgetStyle widgetId=$widgetId widgetStyle=$widgetStyle")
        views.setViewVisibility(R.id.logo, if (widgetStyle.isLogoVisible) View.VISIBLE else View.GONE)
        // Sizes are in sp (14, 16, 20, 22). The when has no else branch, so a new TextSize value
        // will not compile until it is mapped here.
        val textSize = when (widgetStyle.textSize) {
            TextSize.SMALL -> {
                14f
            }
            TextSize.NORMAL -> {
                16f
            }
            TextSize.LARGE -> {
                20f
            }
            TextSize.LARGER -> {
                22f
            }
        }
        if (widgetLayoutId == R.layout.widget_large) {
            views.setViewVisibility(
                R.id.widgetLargeCityName,
                if (widgetStyle.isCityNameVisible) View.VISIBLE else View.GONE
            )
            // textColor is a colour resource id, resolved here to a colour value.
            views.setTextColor(R.id.widgetLargeCityName, context.resources.getColor(widgetStyle.textColor))
            views.setTextColor(R.id.widgetLargePollenLevel, context.resources.getColor(widgetStyle.textColor))
            views.setTextColor(R.id.widgetLargePollenRisk, context.resources.getColor(widgetStyle.textColor))
            // The large layout also restyles the five pollen name slots, the empty message and the
            // update time, so they match the header.
            views.setTextColor(R.id.firstPollenName, context.resources.getColor(widgetStyle.textColor))
            views.setTextColor(R.id.secondPollenName, context.resources.getColor(widgetStyle.textColor))
            views.setTextColor(R.id.thirdPollenName, context.resources.getColor(widgetStyle.textColor))
            views.setTextColor(R.id.fourthPollenName, context.resources.getColor(widgetStyle.textColor))
            views.setTextColor(R.id.fifthPollenName, context.resources.getColor(widgetStyle.textColor))
            views.setTextColor(R.id.widgetLargeNoPollenFoundMessage, context.resources.getColor(widgetStyle.textColor))
            views.setTextColor(R.id.widgetLargeUpdateTime, context.resources.getColor(widgetStyle.textColor))
            views.setTextViewTextSize(R.id.widgetLargeCityName, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.widgetLargePollenLevel, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.widgetLargePollenRisk, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.firstPollenName, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.secondPollenName, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.thirdPollenName, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.fourthPollenName, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.fifthPollenName, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.widgetLargeNoPollenFoundMessage, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.widgetLargeUpdateTime, TypedValue.COMPLEX_UNIT_SP, textSize)
        } else {
            views.setViewVisibility(
                R.id.widgetSmallCityName,
                if (widgetStyle.isCityNameVisible) View.VISIBLE else View.GONE
            )
            views.setTextColor(R.id.widgetSmallCityName, context.resources.getColor(widgetStyle.textColor))
            views.setTextColor(R.id.widgetSmallPollenRisk, context.resources.getColor(widgetStyle.textColor))
            views.setTextColor(R.id.widgetSmallPollenLevel, context.resources.getColor(widgetStyle.textColor))
            views.setTextViewTextSize(R.id.widgetSmallCityName, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.widgetSmallPollenRisk, TypedValue.COMPLEX_UNIT_SP, textSize)
            views.setTextViewTextSize(R.id.widgetSmallPollenLevel, TypedValue.COMPLEX_UNIT_SP, textSize)
        }
    }

}


/**
 * Fills at most five slots, in the map's iteration order. Entries after the fifth are ignored.
 * Slots are only ever set VISIBLE, never hidden, so unused slots keep the visibility defined in
 * the layout.
 */
fun RemoteViews.displayPollensInfo(activePollens: MutableMap<Pollen, Int>) {
    var index = 1
    activePollens.forEach { (pollen, pollenLevel) ->
        when (index) {
            1 -> {
                this.setViewVisibility(R.id.firstPollenContainer, View.VISIBLE)
                this.setTextViewText(R.id.firstPollenName, pollen.localizedName())
                this.setImageViewResource(R.id.firstPollenLevel, getPollenLevelDrawable(pollenLevel))
            }
            2 -> {
                this.setViewVisibility(R.id.secondPollenContainer, View.VISIBLE)
                this.setTextViewText(R.id.secondPollenName, pollen.localizedName())
                this.setImageViewResource(R.id.secondPollenLevel, getPollenLevelDrawable(pollenLevel))
            }
            3 -> {
                this.setViewVisibility(R.id.thirdPollenContainer, View.VISIBLE)
                this.setTextViewText(R.id.thirdPollenName, pollen.localizedName())
                this.setImageViewResource(R.id.thirdPollenLevel, getPollenLevelDrawable(pollenLevel))
            }
            4 -> {
                this.setViewVisibility(R.id.fourthPollenContainer, View.VISIBLE)
                this.setTextViewText(R.id.fourthPollenName, pollen.localizedName())
                this.setImageViewResource(R.id.fourthPollenLevel, getPollenLevelDrawable(pollenLevel))
            }
            5 -> {
                this.setViewVisibility(R.id.fifthPollenContainer, View.VISIBLE)
                this.setTextViewText(R.id.fifthPollenName, pollen.localizedName())
                this.setImageViewResource(R.id.fifthPollenLevel, getPollenLevelDrawable(pollenLevel))
            }
        }
        index++
    }
    // The "no pollen" message shows only when the map is empty.
    this.setViewVisibility(R.id.widgetLargeNoPollenFoundMessage,
        if (activePollens.isEmpty()) View.VISIBLE else View.GONE)
}

/**
 * Maps a level to one of five drawables in buckets of two: 0-1 gives 1, 2-3 gives 2, 4-5 gives 3,
 * 6-7 gives 4, 8-10 gives 5. Negative values give 1, and values above 10 fall back to 1.
 */
fun getPollenLevelDrawable(pollenLevel: Int): Int {
    return when {
        pollenLevel < 2 -> {
            R.drawable.pollen_level_1
        }
        pollenLevel < 4 -> {
            R.drawable.pollen_level_2

        }
        pollenLevel < 6 -> {
            R.drawable.pollen_level_3
        }
        pollenLevel < 8 -> {
            R.drawable.pollen_level_4

        }
        pollenLevel <= 10 -> {
            R.drawable.pollen_level_5
        }
        else -> {
            R.drawable.pollen_level_1

        }
    }
}
