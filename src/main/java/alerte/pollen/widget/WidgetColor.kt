/*
 * Pairs a display name with a color resource id; toString returns only the name.
 */
package alerte.pollen.widget

data class WidgetColor(
    val name: String,
    val color: Int
    ) {

    override fun toString() : String {
        return name
    }
}
