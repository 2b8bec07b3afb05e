/*
 * Turns WidgetStyle into JSON and holds the fixed option lists a style picker can offer: eight
 * named color resources and four labelled text sizes. Each getter returns the same shared list on
 * every call, and both lists keep the order written here.
 */
@file:JvmName("WidgetStyleKt")

package alerte.pollen.widget

import alerte.pollen.R

import com.google.gson.Gson

const val WIDGET_FORECAST_STYLE_PREFIX = "AP_WIDGET_FORECAST_STYLE_"

/**
 * Pairs with WidgetStyle.fromJson and creates a new Gson instance on each call.
 */
fun WidgetStyle.toJson(): String {
    return Gson().toJson(this)
}

/**
 * Names are French labels used as written, and each color is a resource id, not an ARGB value.
 */
private val widgetColors = listOf(
    WidgetColor(
        "Blanc",
        R.color.colorWhite
    ),
    WidgetColor(
        "Noir",
        R.color.colorBlack
    ),
    WidgetColor(
        "Rose",
        R.color.ubeColorAccent
    ),
    WidgetColor(
        "Violet",
        R.color.ubeColorPrimary
    ),
    WidgetColor(
        "Vert",
        R.color.mintColorPrimaryDark
    ),
    WidgetColor(
        "Marron",
        R.color.metisColorPrimary
    ),
    WidgetColor(
        "Orange",
        R.color.sunnyColorAccent
    ),
    WidgetColor(
        "Jaune",
        R.color.sunnyColorPrimary
    )
)

fun getWidgetColors(): List<WidgetColor> {
    return widgetColors
}

/**
 * There is one label for each TextSize value, in the enum's order from SMALL to LARGER.
 */
private val widgetTextSizes = listOf(
    WidgetTextSize(
        "Petit",
        TextSize.SMALL
    ),
    WidgetTextSize(
        "Normal",
        TextSize.NORMAL
    ),
    WidgetTextSize(
        "Grand",
        TextSize.LARGE
    ),
    WidgetTextSize(
        "Très grand",
        TextSize.LARGER
    )
)

fun getWidgetTextSizes(): List<WidgetTextSize> {
    return widgetTextSizes
}
