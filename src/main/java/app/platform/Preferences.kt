/*
 * Thin helpers over the default SharedPreferences for reading, removing a single key, and batching
 * edits.
 */
package app.platform

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

fun getPrefs(c: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(c)
fun removePref(c: Context, key: String) {
    getPrefs(c).edit().remove(key).apply()
}

typealias EditorAction = SharedPreferences.Editor.() -> Unit
/**
 * f runs with the editor as its receiver, so every change made inside it is applied together.
 */
fun editPrefs(c: Context, f: EditorAction) {
    with(getPrefs(c).edit()) {
        f()
        apply()
    }
}
