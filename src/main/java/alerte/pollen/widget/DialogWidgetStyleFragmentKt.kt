/*
 * These are the argument keys that carry a widget's id, city id and size to the style dialog.
 */
@file:JvmName("DialogWidgetStyleFragmentKt")

package alerte.pollen.widget

const val EXTRA_WIDGET_ID: String = "EXTRA_WIDGET_ID"
const val EXTRA_WIDGET_CITY_ID: String = "EXTRA_WIDGET_CITY_ID"
const val EXTRA_WIDGET_SIZE: String = "EXTRA_WIDGET_SIZE"
