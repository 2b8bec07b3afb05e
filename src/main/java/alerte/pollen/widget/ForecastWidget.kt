/*
 * Pairs a widget id with its city and its display size.
 */
package alerte.pollen.widget

import alerte.pollen.domain.entities.City

data class ForecastWidget(
    val widgetId: Int,
    val city: City,
    val size: WidgetSize
)
