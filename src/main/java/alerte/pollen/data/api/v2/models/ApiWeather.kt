/*
 * Holds a day's two weather readings; the JSON keys morn and noon map to morning and afternoon.
 */
package alerte.pollen.data.api.v2.models

import com.google.gson.annotations.SerializedName

class ApiWeather(
    @SerializedName("morn")
    val morning: ApiWeatherData?,
    @SerializedName("noon")
    val afternoon: ApiWeatherData?
)
