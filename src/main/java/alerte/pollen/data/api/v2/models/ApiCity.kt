/*
 * Gson model for one city from the v2 API. Each property is read from a snake_case JSON key and is
 * nullable, so a missing key leaves it null.
 */
package alerte.pollen.data.api.v2.models

import com.google.gson.annotations.SerializedName

class ApiCity(
    @SerializedName("id")
    val id: Int?,
    @SerializedName("city_name")
    val name: String?,
    @SerializedName("city_area")
    val area: String?,
    @SerializedName("city_zipcode")
    val zipcode: String?,
    @SerializedName("latitude")
    val latitude: Double?,
    @SerializedName("longitude")
    val longitude: Double?,
    @SerializedName("country")
    val country: String?
)
