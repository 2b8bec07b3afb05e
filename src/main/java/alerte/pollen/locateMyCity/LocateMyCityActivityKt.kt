/*
 * Defines the preference key under which the startup screen counts completed app startups.
 */
@file:JvmName("LocateMyCityActivityKt")

package alerte.pollen.locateMyCity

const val PREF_NB_APP_STARTUP = "PREF_NB_APP_STARTUP"
