/*
 * Gson model for a city's v1 forecast, with one WeatherForecast per string key; unlike City,
 * getDepartment returns areaName rather than cityArea.
 */
package alerte.pollen.data.api.v1.models

import com.google.gson.annotations.SerializedName

internal class CityForecast {

    @SerializedName("city_id")
    var id: String = ""

    @SerializedName("city_name")
    var name: String = ""

    @SerializedName("city_area")
    var cityArea: String = ""

    @SerializedName("area_name")
    var areaName: String = ""

    @SerializedName("forecast")
    var forecast: Map<String, WeatherForecast>? = emptyMap()

    fun getDepartment(): String = areaName
}
