/*
 * One weather reading as Gson reads it, with temperature and wind given in both metric and
 * imperial units when the API sends both.
 */
package alerte.pollen.data.api.v2.models

import com.google.gson.annotations.SerializedName

class ApiWeatherData(
    @SerializedName("icon")
    val icon: Int?,
    @SerializedName("temp_c")
    val temperatureDegree: Double?,
    @SerializedName("temp_f")
    val temperatureFahrenheit: Double?,
    @SerializedName("wind_force_kph")
    val windForceKph: Double?,
    @SerializedName("wind_force_mph")
    val windForceMph: Double?,
    @SerializedName("description")
    val description: String?,
    @SerializedName("wind_direction")
    val windDirection: Double?,
    @SerializedName("uv")
    val uv: Double?,
    @SerializedName("humidity")
    val humidity: Double?,
    @SerializedName("icon_url")
    val iconUrl: String?,
    @SerializedName("precip_mm")
    val precipitation: Double?
)
