// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config): the real service is
// not served here (no Google backend, no network). It answers as the real one does while nothing
// is published: every key reads as "" / 0 / false / 0.0, unless defaults were set with
// setDefaultsAsync, whose values the getters then return. There is no other way to set a value:
// the app calls no setDefaultsAsync, so only tests set values, through setDefaultsAsync, and a
// test resets them with setDefaultsAsync(emptyMap()).
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {

    // Defaults as strings, as the real service keeps them; replaced whole by each setDefaultsAsync.
    @Volatile
    private var defaults: Map<String, String> = emptyMap()

    /** Nothing is ever published here, so there is nothing new to activate: a successful false. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    /** Replaces all defaults with these (values are kept as their toString()). */
    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        this.defaults = defaults.mapValues { it.value.toString() }
        return Tasks.forResult(null)
    }

    fun getString(key: String): String = defaults[key] ?: ""

    fun getLong(key: String): Long = defaults[key]?.trim()?.toLongOrNull() ?: 0L

    /** "true", "1", "yes", "y", "on" (any case) read as true; anything else, or no value, as false. */
    fun getBoolean(key: String): Boolean =
        defaults[key]?.trim()?.lowercase() in setOf("true", "1", "yes", "y", "on")

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
