// Stand-in for FusedLocationProviderClient from play-services-location, which needs Google Play
// services on a device. lastLocation is a completed Task (the real Tasks API) holding the platform
// LocationManager's last known location: GPS, else network, else passive provider, else null.
// If the platform refuses for lack of location permission (a SecurityException; Robolectric
// does not check), it is a failed Task holding that exception.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient internal constructor(context: Context) {

    private val context: Context = context.applicationContext ?: context

    val lastLocation: Task<Location>
        get() = try {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val location = listOf(
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER
            ).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
            Tasks.forResult(location)
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }
}
