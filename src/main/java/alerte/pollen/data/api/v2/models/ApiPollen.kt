/*
 * One pollen entry in a day's forecast: a name and an integer level, both nullable.
 */
package alerte.pollen.data.api.v2.models

import com.google.gson.annotations.SerializedName

class ApiPollen(@SerializedName("name") val name: String?, @SerializedName("level") val level: Int?)
