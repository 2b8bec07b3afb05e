/*
 * Builds and refreshes home-screen widgets for the pollen forecast. triggerUpdateAllWidgets starts
 * an asynchronous chain: first the user, then the cities, then a per-widget forecast through the
 * handler classes. The chain ends in triggerWidgetUpdate, which picks a layout, creates
 * RemoteViews and collects a forecast into CityForecastHandler. That handler calls setupWidget,
 * which writes the texts, the click intent and the pollen rows, then calls applyWidgetStyle last.
 * Layouts are told apart by comparing layoutId with R.layout.widget_big; any other id takes the
 * small-widget path.
 */
package app.widget

import alerte.pollen.MainActivity
import alerte.pollen.R
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.RemoteViews
import app.alerts.ForecastCache
import app.alerts.UserRepository
import app.common.PollenType
import app.common.Route
import app.date.DateUtils
import app.log.Logger
import app.platform.getAppWidgets
import app.platform.getPrefs
import app.pollen2.getPollenName
import app.pollen2.getRiskLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Date

/**
 * Holds no fields; every method receives its context and views as arguments.
 */
object WidgetHelper {
    /**
     * Reads this widget's encoded style from preferences and applies logo visibility, city-name
     * visibility, text color and text size to the views of the given layout. With no stored style,
     * the WidgetStyle defaults are used.
     */
    fun applyWidgetStyle(
        context: Context,
        widgetId: Int,
        layoutId: Int,
        remoteViews: RemoteViews
    ) {
        val styleKey = "AP_WIDGET_FORECAST_STYLE_$widgetId"
        val prefs = getPrefs(context)
        // The elvis keeps styleEncoded non-null, so the blank check covers both an absent key and
        // an empty stored value.
        val styleEncoded = prefs.getString(styleKey, "") ?: ""
        val widgetStyle = if (styleEncoded.isNullOrBlank()) WidgetStyle() else WidgetStyle.fromString(styleEncoded)
        Logger.debug("=====> applyWidgetStyle widgetId=$widgetId widgetStyle=$widgetStyle")

        // Logo visibility (applies to both layouts)
        remoteViews.setViewVisibility(
            R.id.logo,
            if (widgetStyle.isLogoVisible) View.VISIBLE else View.GONE
        )

        // Text size (applies to both layouts)
        val textSize = when (widgetStyle.textSize) {
            // Sizes are in sp and are applied with COMPLEX_UNIT_SP below, e.g. LARGE sets every
            // styled text view to 20sp.
            TextSize.SMALL -> 14f
            TextSize.NORMAL -> 16f
            TextSize.LARGE -> 20f
            TextSize.LARGER -> 22f
        }

        // Text color (applies to both layouts)
        val textColor = widgetStyle.resolveColor(context)
        Logger.debug("=====> applyWidgetStyle textColorName=${widgetStyle.textColorName} widgetTextColor=$textColor")

        // Only the view ids of the chosen layout are touched: the big layout styles ten text
        // views, the small one three.
        if (layoutId == R.layout.widget_big) {
            // BIG: all text elements
            remoteViews.setViewVisibility(
                R.id.cityName,
                if (widgetStyle.isCityNameVisible) View.VISIBLE else View.GONE
            )
            // Apply text color to all text elements in big layout
            remoteViews.setTextColor(R.id.cityName, textColor)
            remoteViews.setTextColor(R.id.pollenValue, textColor)
            remoteViews.setTextColor(R.id.riskLabel, textColor)
            remoteViews.setTextColor(R.id.pollenName1, textColor)
            remoteViews.setTextColor(R.id.pollenName2, textColor)
            remoteViews.setTextColor(R.id.pollenName3, textColor)
            remoteViews.setTextColor(R.id.pollenName4, textColor)
            remoteViews.setTextColor(R.id.pollenName5, textColor)
            remoteViews.setTextColor(R.id.noPollen, textColor)
            remoteViews.setTextColor(R.id.updated, textColor)

            // Apply text size to all text elements in big layout
            remoteViews.setTextViewTextSize(R.id.cityName, TypedValue.COMPLEX_UNIT_SP, textSize)
            remoteViews.setTextViewTextSize(R.id.pollenValue, TypedValue.COMPLEX_UNIT_SP, textSize)
            remoteViews.setTextViewTextSize(R.id.riskLabel, TypedValue.COMPLEX_UNIT_SP, textSize)
            remoteViews.setTextViewTextSize(R.id.pollenName1, TypedValue.COMPLEX_UNIT_SP, textSize)
            remoteViews.setTextViewTextSize(R.id.pollenName2, TypedValue.COMPLEX_UNIT_SP, textSize)
            remoteViews.setTextViewTextSize(R.id.pollenName3, TypedValue.COMPLEX_UNIT_SP, textSize)
            remoteViews.setTextViewTextSize(R.id.pollenName4, TypedValue.COMPLEX_UNIT_SP, textSize)
            remoteViews.setTextViewTextSize(R.id.pollenName5, TypedValue.COMPLEX_UNIT_SP, textSize)
            remoteViews.setTextViewTextSize(R.id.noPollen, TypedValue.COMPLEX_UNIT_SP, textSize)
            remoteViews.setTextViewTextSize(R.id.updated, TypedValue.COMPLEX_UNIT_SP, textSize)
        } else {
            // SMALL: city name, risk label, pollen value
            remoteViews.setViewVisibility(
                R.id.smallCityName,
                if (widgetStyle.isCityNameVisible) View.VISIBLE else View.GONE
            )
            Logger.debug("=====> Setting text color for small widget: $textColor")
            remoteViews.setTextColor(R.id.smallCityName, textColor)
            remoteViews.setTextColor(R.id.smallRiskLabel, textColor)
            remoteViews.setTextColor(R.id.smallPollenValue, textColor)
            remoteViews.setTextViewTextSize(R.id.smallCityName, TypedValue.COMPLEX_UNIT_SP, textSize)
            remoteViews.setTextViewTextSize(R.id.smallRiskLabel, TypedValue.COMPLEX_UNIT_SP, textSize)
            remoteViews.setTextViewTextSize(R.id.smallPollenValue, TypedValue.COMPLEX_UNIT_SP, textSize)
        }
    }

    /**
     * Shows pollen rows in the map's iteration order, each with a localized name and a level icon.
     * Only five rows exist, so entries past the fifth match no branch and are not shown. Rows are
     * only ever made visible here, never hidden.
     */
    fun fillPollenRows(
        context: Context,
        remoteViews: RemoteViews,
        activePollens: Map<PollenType, Int>
    ) {
        var count = 1
        for (pollen in activePollens) {
            // index runs 1, 2, 3 and so on, so the first entry fills row 1; e.g. a map with three
            // entries fills rows 1 to 3.
            val index = count++

            when (index) {
                1 -> {
                    remoteViews.setViewVisibility(R.id.pollenRow1, View.VISIBLE)
                    remoteViews.setTextViewText(R.id.pollenName1, getPollenName(pollen.key, context))
                    remoteViews.setImageViewResource(
                        R.id.pollenIcon1,
                        pollenIconFor(pollen.value)
                    )
                }
                2 -> {
                    remoteViews.setViewVisibility(R.id.pollenRow2, View.VISIBLE)
                    remoteViews.setTextViewText(R.id.pollenName2, getPollenName(pollen.key, context))
                    remoteViews.setImageViewResource(
                        R.id.pollenIcon2,
                        pollenIconFor(pollen.value)
                    )
                }
                3 -> {
                    remoteViews.setViewVisibility(R.id.pollenRow3, View.VISIBLE)
                    remoteViews.setTextViewText(R.id.pollenName3, getPollenName(pollen.key, context))
                    remoteViews.setImageViewResource(
                        R.id.pollenIcon3,
                        pollenIconFor(pollen.value)
                    )
                }
                4 -> {
                    remoteViews.setViewVisibility(R.id.pollenRow4, View.VISIBLE)
                    remoteViews.setTextViewText(R.id.pollenName4, getPollenName(pollen.key, context))
                    remoteViews.setImageViewResource(
                        R.id.pollenIcon4,
                        pollenIconFor(pollen.value)
                    )
                }
                5 -> {
                    remoteViews.setViewVisibility(R.id.pollenRow5, View.VISIBLE)
                    remoteViews.setTextViewText(R.id.pollenName5, getPollenName(pollen.key, context))
                    remoteViews.setImageViewResource(
                        R.id.pollenIcon5,
                        pollenIconFor(pollen.value)
                    )
                }
            }
        }

        // Show/hide "No pollen" label
        remoteViews.setViewVisibility(
            R.id.noPollen,
            if (activePollens.isEmpty()) View.VISIBLE else View.GONE
        )
    }

    /**
     * Maps a pollen value to a level icon in bands of two, e.g. 7 falls below 8 and gets level 4.
     * Below 2 gives level 1, 2–3 level 2, 4–5 level 3, 6–7 level 4 and 8–10 level 5. Values above
     * 10 fall back to the level 1 icon, as negative values also do.
     */
    fun pollenIconFor(value: Int): Int {
        return if (value < 2) {
            R.drawable.pollen_level_1
        } else if (value < 4) {
            R.drawable.pollen_level_2
        } else if (value < 6) {
            R.drawable.pollen_level_3
        } else if (value < 8) {
            R.drawable.pollen_level_4
        } else if (value <= 10) {
            R.drawable.pollen_level_5
        } else {
            R.drawable.pollen_level_1
        }
    }

    /**
     * Fills the views for one forecast. Both layouts get the click intent, city name, risk label
     * and pollen value. Only the big layout also gets the pollen rows and the update time.
     */
    fun setupWidget(
        context: Context,
        widgetId: Int,
        layoutId: Int,
        remoteViews: RemoteViews,
        pollen: Int,
        cityName: String,
        activePollens: Map<PollenType, Int>,
        dateTime: Date?,
        cityId: String
    ) {
        Logger.debug("=====> setupWidget pollen ${pollen} cityName ${cityName} cityId ${cityId} activePollens=${activePollens}")

        // set open app on click on the widget
        val intentOpenApp = Intent(context, MainActivity::class.java).apply {
            // The route and city id travel as extras on the intent that opens MainActivity.
            putExtra("route", Route.CITY_FORECAST.route)
            putExtra("INTENT_KEY_FORECAST_CITY_ID", cityId)
        }

        // Using widgetId as the request code gives each widget its own PendingIntent. With a
        // shared code, FLAG_UPDATE_CURRENT would replace one widget's city extra with another's,
        // because extras do not distinguish PendingIntents.
        val pendingIntentOpenApp: PendingIntent = PendingIntent.getActivity(
            context,
            widgetId,
            intentOpenApp,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        if (layoutId == R.layout.widget_big) {
            remoteViews.setOnClickPendingIntent(R.id.bigRoot, pendingIntentOpenApp)
            remoteViews.setTextViewText(R.id.cityName, cityName)
            // The pollen count is multiplied by ten before getRiskLabel, e.g. a count of 3 is
            // passed as 30.
            remoteViews.setTextViewText(R.id.riskLabel, getRiskLabel(context, pollen * 10))
            // The widget_pollen_value string is used as a format pattern that receives the integer
            // pollen count.
            val pollenValueLabel = String.format(context.getString(R.string.widget_pollen_value), pollen)
            remoteViews.setTextViewText(R.id.pollenValue, pollenValueLabel)
            fillPollenRows(context, remoteViews, activePollens)
            // A null dateTime hides the updated label instead of leaving it with empty or old
            // text.
            if (dateTime != null) {
                remoteViews.setViewVisibility(R.id.updated, View.VISIBLE)
                val updated = DateUtils.formatDateTimeLabel(dateTime)
                val updatedLabel = String.format(context.getString(R.string.widget_updated), updated)
                remoteViews.setTextViewText(R.id.updated, updatedLabel)
            } else {
                remoteViews.setViewVisibility(R.id.updated, View.GONE)
            }
        } else {
            // The small layout has no pollen rows and no update label, so only the click target
            // and three summary texts are set.
            remoteViews.setOnClickPendingIntent(R.id.smallRoot, pendingIntentOpenApp)
            remoteViews.setTextViewText(R.id.smallCityName, cityName)
            remoteViews.setTextViewText(R.id.smallRiskLabel, getRiskLabel(context, pollen * 10))
            val pollenValueLabel = String.format(context.getString(R.string.widget_pollen_value), pollen)
            remoteViews.setTextViewText(R.id.smallPollenValue, pollenValueLabel)
        }

        // Apply style after setting text values
        applyWidgetStyle(context, widgetId, layoutId, remoteViews)
    }

    /**
     * Refreshes every widget of this package. It returns at once if none are placed. Otherwise it
     * launches the user → cities → forecast chain on Dispatchers.Default and returns without
     * waiting.
     */
    fun triggerUpdateAllWidgets(context: Context) {
        Logger.debug("====> triggerUpdateAllWidgets")

        val widgetManager = AppWidgetManager.getInstance(context)
        val packageName = context.packageName

        val widgets = widgetManager.getAppWidgets(packageName)

        if (widgets.isEmpty()) {
            return
        }

        // A fresh scope is created on each call and not stored, so callers cannot cancel or await
        // the launched job.
        CoroutineScope(Dispatchers.Default).launch {
            val userRepository = UserRepository()
            val userFlow = userRepository.fetchUser()

            userFlow.collect(UserFetchedHandler(widgets, context))
        }
    }

    /**
     * Refreshes one widget. It chooses the layout from widgetSize and builds a themed context and
     * a new RemoteViews. It then collects the city's forecast into CityForecastHandler, which
     * renders the views and pushes them.
     */
    fun triggerWidgetUpdate(
        context: Context,
        cityId: String,
        widgetId: Int,
        widgetSize: WidgetSize,
        userSensitivesPollens: List<PollenType>
    ) {
        Logger.debug("====> triggerWidgetUpdate cityId=$cityId widgetId=$widgetId widgetSize=$widgetSize")
        Logger.debug("====> triggerWidgetUpdate userSensitivesPollens=$userSensitivesPollens")

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val layoutId = when(widgetSize) {
            WidgetSize.SMALL -> R.layout.widget_small
            WidgetSize.BIG -> R.layout.widget_big
        }

        // CityForecastHandler passes this themed context on to setupWidget, so string lookups and
        // resolveColor there run against widgetTheme.
        val themedContext = ContextThemeWrapper(context, R.style.widgetTheme)
        val remoteViews = RemoteViews(themedContext.packageName, layoutId)

        // The RemoteViews are built before the launch and shared with the handler, so each
        // forecast emission rewrites the same views object.
        CoroutineScope(Dispatchers.Default).launch {
            val forecastCache = ForecastCache()
            val cityForecast = forecastCache.fetchCityForecast(cityId, true)

            cityForecast.collect(CityForecastHandler(
                userSensitivesPollens, themedContext, widgetId, layoutId, remoteViews, appWidgetManager))
        }
    }
}
