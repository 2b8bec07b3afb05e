/*
 * Receives the outcome of a city fetch and, on success, starts a forecast refresh for each placed
 * widget that has a city stored in preferences. On failure it only logs the error.
 */
package app.widget

import android.content.Context
import app.common.Outcome
import app.common.PollenType
import app.log.Logger
import app.platform.getPrefs
import kotlinx.coroutines.flow.FlowCollector

class CitiesFetchedHandler(private val widgets: List<Pair<Int, WidgetSize>>,
    private val context: Context,
    private val userSensitivePollens: List<PollenType>) : FlowCollector<Outcome<*>> {
    override suspend fun emit(citiesOutcome: Outcome<*>) {
        Logger.debug("====> triggerUpdateAllWidgets CITIES FETCHED")
        // The fetched city list itself is never read here; only whether the outcome is a success
        // or an error is checked.
        if (citiesOutcome.isSuccess) {
            val prefs = getPrefs(context)

            for (widgetInfo in widgets) {
                val widgetId = widgetInfo.first
                val widgetSize = widgetInfo.second
                // The key depends on the size, so a big and a small widget with the same id read
                // different preference entries.
                val cityIdKey = when (widgetSize) {
                    WidgetSize.BIG -> "AP_WIDGET_FORECAST_LARGE_$widgetId"
                    WidgetSize.SMALL -> "AP_WIDGET_FORECAST_SMALL_$widgetId"
                }
                val cityId = prefs.getString(cityIdKey, "")
                Logger.debug("=====> widgetId=$widgetId, cityId=$cityId")

                // A missing or blank entry means no city is stored for this widget, so it is
                // skipped.
                if (cityId != null && !cityId.isBlank()) {
                    WidgetHelper.triggerWidgetUpdate(context, cityId, widgetId, widgetSize, userSensitivePollens)
                }
            }
        } else if (citiesOutcome.isError) {
            Logger.debug("====> triggerUpdateAllWidgets CITIES FETCHED error")
            Logger.error(citiesOutcome.error)
        }
    }
}
