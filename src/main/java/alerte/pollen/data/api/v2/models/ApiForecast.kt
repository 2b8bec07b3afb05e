/*
 * Gson model for a city's forecast response. It carries the city's identity fields, the forecast
 * dates as raw strings and up to four nested day blocks, day1 through day4, each of which may be
 * null.
 */
package alerte.pollen.data.api.v2.models

import com.google.gson.annotations.SerializedName

class ApiForecast(
    @SerializedName("city_primary_key_id")
    val cityId: Int?,
    @SerializedName("city_name")
    val cityName: String?,
    @SerializedName("country")
    val country: String?,
    @SerializedName("forecast_date")
    val forecastDate: String?,
    @SerializedName("forecast_updated")
    val forecastUpdated: String?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("postal_code")
    val postalCode: String?,
    @SerializedName("department")
    val department: String?,
    @SerializedName("day1")
    val day1: ApiDayForecast?,
    @SerializedName("day2")
    val day2: ApiDayForecast?,
    @SerializedName("day3")
    val day3: ApiDayForecast?,
    @SerializedName("day4")
    val day4: ApiDayForecast?
)
