/*
 * Holds one forecast's pollen levels as Gson reads them, with one String field per JSON key, and
 * turns them into a Pollen-to-level map. getAsList fills the allergies map on its first call and
 * returns that same instance on later calls. Each field is parsed with String.toInt, which throws
 * NumberFormatException on a value that is not an integer.
 */
package alerte.pollen.data.api.v1.models

import alerte.pollen.domain.enums.Pollen

import com.google.gson.annotations.SerializedName

internal class Allergies {

    var allergies = mutableMapOf<Pollen, Int>()

    /**
     * A non-empty map means it was already built, so parsing happens only once. The caller
     * receives the cached mutable instance itself, not a copy.
     */
    fun getAsList(): Map<Pollen, Int> {
        if (allergies.isNotEmpty()) {
            return allergies
        }
        allergies[Pollen.AMBROISIES] = ambroisies.toInt()
        allergies[Pollen.ARMOISES] = armoises.toInt()
        allergies[Pollen.AULNE] = aulne.toInt()
        allergies[Pollen.BOULEAU] = bouleau.toInt()
        allergies[Pollen.CHARME] = charme.toInt()
        allergies[Pollen.CHATAIGNER] = chataigner.toInt()
        allergies[Pollen.CHENE] = chene.toInt()
        allergies[Pollen.CYPRES] = cypres.toInt()
        allergies[Pollen.FRENE] = frene.toInt()
        allergies[Pollen.GRAMINEES] = graminees.toInt()
        allergies[Pollen.NOISETIER] = noisetier.toInt()
        allergies[Pollen.OLIVIER] = olivier.toInt()
        allergies[Pollen.OSEILLE] = oseille.toInt()
        allergies[Pollen.URTICACEES] = urticacees.toInt()
        allergies[Pollen.PEUPLIER] = peuplier.toInt()
        allergies[Pollen.PLANTAIN] = plantain.toInt()
        allergies[Pollen.PLATANE] = platane.toInt()
        allergies[Pollen.SAULE] = saule.toInt()
        allergies[Pollen.TILLEUL] = tilleul.toInt()
        return allergies
    }

    /**
     * Gson builds this class through its no-arg constructor, so a key missing from the JSON leaves
     * its default of "0", and that pollen maps to level 0.
     */
    @SerializedName("ambroisies")
    val ambroisies: String = "0"

    @SerializedName("armoises")
    val armoises: String = "0"

    @SerializedName("aulne")
    val aulne: String = "0"

    @SerializedName("bouleau")
    val bouleau: String = "0"

    @SerializedName("charme")
    val charme: String = "0"

    @SerializedName("chataigner")
    val chataigner: String = "0"

    @SerializedName("chene")
    val chene: String = "0"

    @SerializedName("cypres")
    val cypres: String = "0"

    @SerializedName("frene")
    val frene: String = "0"

    @SerializedName("graminees")
    val graminees: String = "0"

    @SerializedName("noisetier")
    val noisetier: String = "0"

    @SerializedName("olivier")
    val olivier: String = "0"

    @SerializedName("oseille")
    val oseille: String = "0"

    /**
     * The JSON key "parietaires" feeds Pollen.URTICACEES.
     */
    @SerializedName("parietaires")
    val urticacees: String = "0"

    @SerializedName("peuplier")
    val peuplier: String = "0"

    @SerializedName("plantain")
    val plantain: String = "0"

    @SerializedName("platane")
    val platane: String = "0"

    @SerializedName("saule")
    val saule: String = "0"

    @SerializedName("tilleul")
    val tilleul: String = "0"
}
