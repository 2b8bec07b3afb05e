/*
 * Key for the intent extra carrying the pollen type name.
 */
@file:JvmName("PollenDescriptionActivityKt")

package alerte.pollen.pollenDescription

val EXTRA_POLLEN_NAME = "EXTRA_POLLEN_NAME"
