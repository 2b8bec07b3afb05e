/*
 * One forecast day: its weather and its pollen list, either null when absent.
 */
package alerte.pollen.data.datasource.api.models

import com.google.gson.annotations.SerializedName

data class ApiDayForecast(
    @SerializedName("weather")
    val weather: ApiWeather?,
    @SerializedName("pollens")
    val pollens: List<ApiPollen>?
)
