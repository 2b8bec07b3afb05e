/*
 * Wraps the default SharedPreferences of a Context in top-level functions and in Context
 * extensions that delegate to them; writes are queued with apply rather than committed
 * synchronously.
 */
package alerte.pollen.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

fun getPref(c: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(c)

fun setPref(c: Context, f: (SharedPreferences.Editor) -> Unit) {
    val editor = getPref(c).edit()
    f(editor)
    editor.apply()
}

fun removePref(c: Context, key: String) = getPref(c).edit().remove(key).apply()

/**
 * Without JvmName this extension would compile to the same static getPref(Context) signature as
 * the top-level function and clash.
 */
@JvmName("getPrefOf")
fun Context.getPref(): SharedPreferences = getPref(this)

@JvmName("setPrefOf")
fun Context.setPref(f: (SharedPreferences.Editor) -> Unit) = setPref(this, f)

@JvmName("removePrefOf")
fun Context.removePref(key: String) = removePref(this, key)
