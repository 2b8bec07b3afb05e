/*
 * Gson model for a single weather reading, in the units named by its JSON keys.
 */
package alerte.pollen.data.datasource.api.models

import com.google.gson.annotations.SerializedName

/**
 * Temperature and wind speed each come in two unit fields side by side, so callers choose one.
 * Every value is a nullable Int except description, and icon and wind_direction stay unconverted
 * integers.
 */
data class ApiWeatherData(
    @SerializedName("uv")
    val uv: Int?,
    @SerializedName("icon")
    val icon: Int?,
    @SerializedName("temp_c")
    val temperatureDegree: Int?,
    @SerializedName("temp_f")
    val temperatureFahrenheit: Int?,
    @SerializedName("humidity")
    val humidity: Int?,
    @SerializedName("precip_mm")
    val precipitation: Int?,
    @SerializedName("description")
    val description: String?,
    @SerializedName("wind_force_kph")
    val windForceKph: Int?,
    @SerializedName("wind_force_mph")
    val windForceMph: Int?,
    @SerializedName("wind_direction")
    val windDirection: Int?
)
