/*
 * Pairs a display name with a TextSize value.
 */
package alerte.pollen.widget

data class WidgetTextSize(
    val name: String,
    val size: TextSize
) {
    /**
     * String conversion yields only the name, leaving out the size.
     */
    override fun toString(): String {
        return name
    }
}
