/*
 * Gson model for one period's weather reading, with every value, temperature included, kept as a
 * nullable String. Gson fills the fields by reflection, and the private setters leave outside code
 * read-only access.
 */
package alerte.pollen.data.api.v1.models

import com.google.gson.annotations.SerializedName

internal class WeatherData {

    @SerializedName("description")
    var description: String? = null
        private set

    @SerializedName("icon")
    var icon: String? = null
        private set

    @SerializedName("temp")
    var temperature: String? = null
        private set

    @SerializedName("w_direction")
    var windDirection: String? = null
        private set

    @SerializedName("w_force")
    var windForce: String? = null
        private set
}
