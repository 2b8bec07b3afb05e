/*
 * Callback for a click on a single forecast widget entry.
 */
package alerte.pollen.widget

interface ForecastWidgetItemListener {
    fun onClickForecastWidget(widget: ForecastWidget)
}
