// Stand-in for GoogleApiAvailability from play-services-base, which is left out of this build:
// its checks need Google Play services installed on a device. Here Play services always count as
// available (ConnectionResult.SUCCESS), at the client version of the play-services-basement on
// the class path, so there is never an error to show.
package com.google.android.gms.common

import android.app.Activity
import android.app.Dialog
import android.content.Context

class GoogleApiAvailability private constructor() {

    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    /** There is never an error to resolve here, so there is never a dialog: always null. */
    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int): Dialog? = null

    companion object {
        @JvmField
        val GOOGLE_PLAY_SERVICES_VERSION_CODE: Int = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE

        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
