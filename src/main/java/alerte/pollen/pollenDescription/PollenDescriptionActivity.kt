/*
 * Shows one pollen's illustration and description, chosen by the pollen type name passed in the
 * EXTRA_POLLEN_NAME intent extra. Without a name, the screen closes itself at once. Otherwise the
 * title, picture and text are each derived from that name by a when over the Pollen types.
 */
package alerte.pollen.pollenDescription

import alerte.pollen.R
import alerte.pollen.common.activities.ChildActivity
import alerte.pollen.domain.enums.Pollen

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

class PollenDescriptionActivity : ChildActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        displayActionBarHomeButton()
        init()
    }

    private fun init() {
        // A missing intent, a missing extra or a null value all become an empty name.
        val pollenName = intent?.extras?.getString(EXTRA_POLLEN_NAME, "") ?: ""
        if (pollenName.isEmpty()) {
            onBackPressed()
            // Return so nothing below runs with an empty name.
            return
        }
        title = formatTitle(pollenName)
        findViewById<ImageView>(R.id.pollenIllustration).background = getPollenIllustration(pollenName)
        findViewById<TextView>(R.id.pollenDescription).text = getPollenDescription(pollenName)
    }

    /**
     * Two types get an accented spelling; any other name is lowercased and then capitalized, so a
     * name such as "PEUPLIER" becomes "Peuplier".
     */
    private fun formatTitle(pollenName: String): String {
        return when(pollenName) {
            Pollen.CHENE.type -> "Chêne"
            Pollen.GRAMINEES.type -> "Graminées"
            else -> pollenName.toLowerCase().capitalize()
        }
    }
    /**
     * The drawable is set as the ImageView's background rather than its image; each listed Pollen
     * type maps to its own p_ resource.
     */
    private fun getPollenIllustration(pollenName: String): Drawable = resources.getDrawable(
        when (pollenName) {
            Pollen.AMBROISIES.type -> R.drawable.p_ambroisie
            Pollen.ARMOISES.type -> R.drawable.p_armoise
            Pollen.AULNE.type -> R.drawable.p_aulne
            Pollen.BOULEAU.type -> R.drawable.p_bouleau
            Pollen.CHARME.type -> R.drawable.p_charme
            Pollen.CHATAIGNER.type -> R.drawable.p_chataigner
            Pollen.CHENE.type -> R.drawable.p_chene
            Pollen.CYPRES.type -> R.drawable.p_cypres
            Pollen.FRENE.type -> R.drawable.p_frene
            Pollen.GRAMINEES.type -> R.drawable.p_gramines
            Pollen.NOISETIER.type -> R.drawable.p_noisetier
            Pollen.OLIVIER.type -> R.drawable.p_olivier
            Pollen.OSEILLE.type -> R.drawable.p_oseille
            Pollen.URTICACEES.type -> R.drawable.p_parietaires
            Pollen.PEUPLIER.type -> R.drawable.p_peuplier
            Pollen.PLANTAIN.type -> R.drawable.p_plantain
            Pollen.PLATANE.type -> R.drawable.p_platane
            Pollen.SAULE.type -> R.drawable.p_saule
            Pollen.TILLEUL.type -> R.drawable.p_tilleul
            else -> -1
        }
    )

    private fun getPollenDescription(pollenName: String) = when (pollenName) {
        else -> ""
    }

    override fun getLayoutId() = R.layout.act_pollen_description

}
