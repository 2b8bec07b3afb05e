/*
 * Holds one top-level tag string, compiled into JVM class AutocompleteListenerKt.
 */
@file:JvmName("AutocompleteListenerKt")

package alerte.pollen.searchCity

val TAG_AutocompleteListener = "AutocompleteListener"
