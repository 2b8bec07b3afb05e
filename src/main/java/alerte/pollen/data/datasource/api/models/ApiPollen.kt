/*
 * A pollen name with its integer level, both nullable.
 */
package alerte.pollen.data.datasource.api.models

import com.google.gson.annotations.SerializedName

data class ApiPollen(
    @SerializedName("name")
    val name: String?,
    @SerializedName("level")
    val level: Int?
)
