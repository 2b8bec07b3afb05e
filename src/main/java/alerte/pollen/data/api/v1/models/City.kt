/*
 * Gson model for one v1 city, where getDepartment returns cityArea and every field stays "" when
 * its key is missing.
 */
package alerte.pollen.data.api.v1.models

import com.google.gson.annotations.SerializedName

internal class City {

    @SerializedName("city_id")
    var id: String = ""

    @SerializedName("city_name")
    var name: String = ""

    @SerializedName("city_area")
    var cityArea: String = ""

    @SerializedName("lati")
    var latitude: String = ""

    @SerializedName("longi")
    var longitude: String = ""

    fun getDepartment(): String = cityArea
}
