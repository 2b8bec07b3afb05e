/*
 * The two widget sizes; the widget list picks the preference prefix from this value.
 */
package alerte.pollen.widget

enum class WidgetSize {
    BIG,
    SMALL
}
