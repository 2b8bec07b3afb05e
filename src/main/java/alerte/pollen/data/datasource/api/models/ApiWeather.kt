/*
 * One day's weather, split into morn and noon readings, each nullable.
 */
package alerte.pollen.data.datasource.api.models

import com.google.gson.annotations.SerializedName

data class ApiWeather(
    @SerializedName("morn")
    val morning: ApiWeatherData?,
    @SerializedName("noon")
    val afternoon: ApiWeatherData?
)
