/*
 * One forecast day from the API: a nullable weather block plus a nullable list of pollen entries.
 */
package alerte.pollen.data.api.v2.models

import com.google.gson.annotations.SerializedName

class ApiDayForecast(
    @SerializedName("weather")
    val weather: ApiWeather?,
    @SerializedName("pollens")
    val pollens: List<ApiPollen>?
)
