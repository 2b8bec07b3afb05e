/*
 * Text size steps for widgets, ordered from smallest to largest.
 */
package alerte.pollen.widget

enum class TextSize {
    SMALL,
    NORMAL,
    LARGE,
    LARGER
}
