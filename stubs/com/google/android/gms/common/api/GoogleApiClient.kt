// Stand-in for GoogleApiClient from play-services-base, which is left out of this build: the real
// client binds to Google Play services on a device. This one always connects: connect() calls
// onConnected(null) on each ConnectionCallbacks at once; a client built with enableAutoManage
// connects by itself, posted to the main looper (the real one connects when its activity starts).
// It never fails, so OnConnectionFailedListener is never called.
package com.google.android.gms.common.api

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.common.ConnectionResult

class GoogleApiClient private constructor(private val callbacks: List<ConnectionCallbacks>) {

    @Volatile
    var isConnected: Boolean = false
        private set

    fun connect() {
        isConnected = true
        callbacks.forEach { it.onConnected(null) }
    }

    fun disconnect() {
        isConnected = false
    }

    interface ConnectionCallbacks {
        fun onConnected(bundle: Bundle?)
        fun onConnectionSuspended(cause: Int)
    }

    fun interface OnConnectionFailedListener {
        fun onConnectionFailed(result: ConnectionResult)
    }

    class Builder(private val context: Context) {
        private val callbacks = mutableListOf<ConnectionCallbacks>()
        private var autoManage = false

        fun enableAutoManage(activity: FragmentActivity, listener: OnConnectionFailedListener?): Builder {
            autoManage = true
            return this
        }

        fun addApi(api: Api): Builder = this

        fun addConnectionCallbacks(callbacks: ConnectionCallbacks): Builder {
            this.callbacks += callbacks
            return this
        }

        fun build(): GoogleApiClient {
            val client = GoogleApiClient(callbacks.toList())
            if (autoManage) Handler(Looper.getMainLooper()).post { client.connect() }
            return client
        }
    }
}
