/*
 * Holds one city's forecast snapshot, with its update time and per-day forecasts under string
 * keys.
 */
package alerte.pollen.domain.entities

import java.util.Date

data class CityForecast(
    var cityId: String,
    var cityName: String,
    var cityZipcode: String,
    var department: String,
    var country: String,
    var updated: Date,
    var forecast: Map<String, DayForecast>
)
