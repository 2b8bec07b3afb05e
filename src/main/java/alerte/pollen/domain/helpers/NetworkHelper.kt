/*
 * Reports whether the active network is connected, with a variant that answers false for a null
 * context.
 */
package alerte.pollen.domain.helpers

import android.content.Context
import android.net.ConnectivityManager

@Suppress("DEPRECATION")
fun Context.isInternetAvailable(): Boolean =
    (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

/**
 * Without the JvmName, both functions compile to the same static isInternetAvailable(Context) and
 * clash.
 */
@JvmName("isInternetAvailableFor")
fun isInternetAvailable(context: Context?): Boolean = context?.isInternetAvailable() ?: false
