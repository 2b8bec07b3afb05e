// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): the real SDK
// reports to a Google backend and needs Google services set up on a device, neither of which is
// had here. This one only writes what the app reports to android.util.Log (tag "Crashlytics").
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun recordException(throwable: Throwable) {
        Log.w(TAG, "recordException", throwable)
    }

    companion object {
        private const val TAG = "Crashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
