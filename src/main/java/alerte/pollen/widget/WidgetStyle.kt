/*
 * Display options for one widget, with defaults for each. fromJson rebuilds a style from the JSON
 * that toJson writes, and textColor holds a color resource id rather than a color value.
 */
package alerte.pollen.widget

import alerte.pollen.R

import com.google.gson.Gson

data class WidgetStyle(
    var isCityNameVisible: Boolean = true,
    var isLogoVisible: Boolean = true,
    var textSize: TextSize = TextSize.NORMAL,
    val backgroundColor: String? = null,
    var textColor: Int = R.color.colorWhite

) {
    companion object {
        fun fromJson(json: String): WidgetStyle = Gson().fromJson(json, WidgetStyle::class.java)
    }
}
