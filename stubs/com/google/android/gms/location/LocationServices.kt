// Stand-in for LocationServices from play-services-location, which needs Google Play services on
// a device. Its fused location client reads the platform LocationManager instead.
package com.google.android.gms.location

import android.app.Activity
import com.google.android.gms.common.api.Api

object LocationServices {

    @JvmField
    val API: Api = Api("LocationServices.API")

    @JvmStatic
    fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient =
        FusedLocationProviderClient(activity)
}
