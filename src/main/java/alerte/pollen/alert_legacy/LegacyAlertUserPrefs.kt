/*
 * Keeps the user's selected pollen ids in shared preferences as one comma-separated string, plus a
 * flag that tells whether the list was ever seeded. getSelectedPollenIds is the only public entry
 * point. It returns the stored list, or on its first call seeds the list with the given defaults
 * and sets the flag, so a list the user later empties stays empty.
 */
package alerte.pollen.alert_legacy

import alerte.pollen.utils.getPref
import alerte.pollen.utils.setPref

import android.content.Context

const val PREF_USER_POLLEN_SELECTED_IDS = "PREF_USER_POLLEN_SELECTED_IDS"
const val PREF_USER_POLLEN_SELECTED_INITIALIZED = "PREF_USER_POLLEN_SELECTED_INITIALIZED"

/**
 * get list of pollen ids selected by user
 */
@Deprecated("Use Alert to get/set selected pollen ids ")
fun getSelectedPollenIds(context: Context, pollens: Array<Int>): List<Int> {
    var pollenIds = mutableListOf<Int>()
    val ids = getPref(context).getString(PREF_USER_POLLEN_SELECTED_IDS, "")!!
    if (ids.isNotEmpty()) {
        // The text comes from joinToString, whose default separator is a comma plus a space, hence
        // the trim; e.g. "1, 4, 7" gives [1, 4, 7].
        pollenIds = ids.split(',').map { it.trim().toInt() }.toMutableList()
    } else if (!getSelectedPollenInitialized(context)) {
        // The flag is set before saving, so an empty defaults array is stored as "" and still
        // reads back as an empty list on later calls.
        setSelectedPollenInitialized(context)
        pollenIds = pollens.toMutableList()
        setSelectedPollenIds(context, pollenIds.toTypedArray())
    }
    return pollenIds
}

/**
 * set list of selected pollen ids
 */
@Deprecated("Use Alert to get/set selected pollen ids ")
private fun setSelectedPollenIds(context: Context, ids: Array<Int>) {
    setPref(context) { it.putString(PREF_USER_POLLEN_SELECTED_IDS, ids.joinToString()) }
}

/**
 * check if list of selected pollen ids is initialized
 */
@Deprecated("Use Alert to get/set selected pollen ids ")
private
fun getSelectedPollenInitialized(context: Context): Boolean {
    return getPref(context).getBoolean(PREF_USER_POLLEN_SELECTED_INITIALIZED, false)
}

@Deprecated("Use Alert to get/set selected pollen ids ")
private
fun setSelectedPollenInitialized(context: Context) {
    setPref(context) { it.putBoolean(PREF_USER_POLLEN_SELECTED_INITIALIZED, true) }
}
