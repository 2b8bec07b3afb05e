/*
 * Open Gson base for one forecast entry, with pollution, pollen levels held as Allergies, and the
 * max allergy.
 */
package alerte.pollen.data.api.v1.models

import com.google.gson.annotations.SerializedName

internal open class Forecast {

    @SerializedName("pollution")
    var pollution: Int = 0
        private set

    @SerializedName("allergies")
    val allergies = Allergies()

    @SerializedName("max_allergy")
    val maxAllergy: String = "0"
}
