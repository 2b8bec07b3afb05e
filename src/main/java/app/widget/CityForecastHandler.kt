/*
 * Renders one widget from a fetched city forecast. It counts pollen against the user's sensitive
 * types and title-cases the city name. It then fills the RemoteViews through
 * WidgetHelper.setupWidget and pushes them to the AppWidgetManager. The views, layout and widget
 * id are fixed at construction, so each handler serves a single widget. A null forecast or a
 * failed outcome leaves the widget as it was.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.view.ContextThemeWrapper
import android.widget.RemoteViews
import app.common.Outcome
import app.common.PollenType
import app.log.Logger
import app.pollen.CityForecast
import app.pollen2.countPollen
import app.pollen2.getActivePollens
import kotlinx.coroutines.flow.FlowCollector
import java.util.Locale

class CityForecastHandler(
    private val userSensitivePollens: List<PollenType>,
    private val wrapper: ContextThemeWrapper,
    private val widgetId: Int,
    private val layoutId: Int,
    private val views: RemoteViews,
    private val manager: AppWidgetManager ) : FlowCollector<Outcome<CityForecast?>> {
    override suspend fun emit(cityForecastOutcome: Outcome<CityForecast?>) {
        Logger.debug("====> triggerWidgetUpdate CityForecast FETCHED")
        if (cityForecastOutcome.isSuccess) {
            val cityForecast = cityForecastOutcome.value
            if (cityForecast != null) {
                Logger.debug("====> triggerWidgetUpdate CityForecast FETCHED cityForecast=${cityForecast}")
                val pollen = countPollen(cityForecast, userSensitivePollens)
                Logger.debug("====> triggerWidgetUpdate CityForecast FETCHED pollen=${pollen}")
                val cityNameRaw = cityForecast.cityName
                // Lowercasing first leaves only the first letter capitalized, e.g. "SAINT-DENIS"
                // becomes "Saint-denis".
                val cityName = cityNameRaw
                    .lowercase()
                    .replaceFirstChar { it.titlecase(Locale.getDefault()) }
                Logger.debug("====> triggerWidgetUpdate CityForecast FETCHED cityName=${cityName}")
                WidgetHelper.setupWidget(wrapper, widgetId, layoutId,
                    views, pollen, cityName, cityForecast.getActivePollens(),
                    cityForecast.updated, cityForecast.cityId)
                // setupWidget only changes the RemoteViews object; nothing reaches the home screen
                // until this call.
                manager.updateAppWidget(widgetId, views)
            }
        } else {
            Logger.debug("====> triggerWidgetUpdate CityForecast FETCHED error")
        }
    }
}
