/*
 * Gson target for one city's forecast: identity and location fields plus seven per-day blocks,
 * day1 to day7, each an ApiDayForecast.
 */
package alerte.pollen.data.datasource.api.models

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so a JSON key that is missing or null leaves null rather than
 * failing. Gson matches keys by the SerializedName values, so property names can differ from them;
 * for example, city_primary_key_id fills cityId. forecastDate and forecastUpdated stay raw
 * strings.
 */
data class ApiForecast(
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
    val day4: ApiDayForecast?,
    @SerializedName("day5")
    val day5: ApiDayForecast?,
    @SerializedName("day6")
    val day6: ApiDayForecast?,
    @SerializedName("day7")
    val day7: ApiDayForecast?
)
