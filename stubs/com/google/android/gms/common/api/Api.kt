// Stand-in for com.google.android.gms.common.api.Api from play-services-base, which is left out
// of this build (it needs Google Play services on a device). It only names an API that a
// GoogleApiClient is built with, such as LocationServices.API.
package com.google.android.gms.common.api

class Api(val name: String)
