/*
 * Adds a fixed set of identifying headers to each outgoing OkHttp request, after checking
 * connectivity. Header names and the key value are computed once, lazily, from the package name
 * and helper functions, then reused on later calls. Per-request values such as the timestamp, app
 * version and install times are read fresh inside intercept. The Context passed in must also
 * implement AppContract, since appContract casts it.
 */
package alerte.pollen.data.common

import alerte.pollen.data.AppContract
import alerte.pollen.data.R
import alerte.pollen.data.utils.a
import alerte.pollen.data.utils.b
import alerte.pollen.data.utils.c
import alerte.pollen.data.utils.d
import alerte.pollen.data.utils.e
import alerte.pollen.data.utils.encodeApiKey
import alerte.pollen.data.utils.f
import alerte.pollen.data.utils.five
import alerte.pollen.data.utils.four
import alerte.pollen.data.utils.getDeviceInfo
import alerte.pollen.data.utils.i
import alerte.pollen.data.utils.l
import alerte.pollen.data.utils.n
import alerte.pollen.data.utils.neuf
import alerte.pollen.data.utils.one
import alerte.pollen.data.utils.p
import alerte.pollen.data.utils.s
import alerte.pollen.data.utils.seven
import alerte.pollen.data.utils.six
import alerte.pollen.data.utils.t
import alerte.pollen.data.utils.three
import alerte.pollen.data.utils.two
import alerte.pollen.data.utils.u
import alerte.pollen.data.utils.v
import alerte.pollen.domain.exceptions.InternetConnectivityException
import alerte.pollen.domain.helpers.isInternetAvailable

import android.content.Context

import okhttp3.Interceptor
import okhttp3.Response

class HeadersInterceptor(val context: Context) : Interceptor {
    /**
     * Indexed by headerApiKey and valueApiKey. It must have at least eight characters, or pn[7]
     * throws StringIndexOutOfBoundsException on the first request.
     */
    val pn: String = context.packageName
    val headerApiKey by lazy { headerApiKey() }
    /**
     * The package name is appended before encodeApiKey runs, so the value sent depends on the
     * package name.
     */
    val valueApiKey by lazy { encodeApiKey(valueApiKey() + pn) }
    val headerDevice by lazy { headerDevice() }
    val headerAppVersion by lazy { headerAppVersion() }
    val valueDevice by lazy { getDeviceInfo() }
    val headerTimestamp by lazy { headerTimestamp() }
    val headerTablet by lazy { headerTablet() }
    val headerPackageName by lazy { headerPackageName() }
    val headerFirstInstallTime by lazy { headerFirstInstallTime() }
    val headerLastUpdateTime by lazy { headerLastUpdateTime() }
    val isTablet by lazy {
        context.resources.getBoolean(
            R.bool.isTablet
        )
    }
    /**
     * The cast runs on first access, inside the first intercept call. A Context that does not
     * implement AppContract throws ClassCastException there.
     */
    val appContract by lazy { context as AppContract }

    override fun intercept(chain: Interceptor.Chain): Response {
        // Checked before any header work, so an offline call fails with
        // InternetConnectivityException instead of reaching the network.
        if (context.isInternetAvailable() == false) throw InternetConnectivityException()
        val request = chain.request()
        val requestBuilder by lazy { request.newBuilder() }
        // addHeader appends, so a header of the same name already on the request is kept alongside
        // the new one rather than replaced.
        requestBuilder.addHeader(headerApiKey, valueApiKey)
        requestBuilder.addHeader(headerDevice, valueDevice)
        requestBuilder.addHeader(headerAppVersion, appContract.getAppVersion())
        // Set on each request, unlike the cached names, so every call carries the current epoch
        // milliseconds.
        requestBuilder.addHeader(headerTimestamp, System.currentTimeMillis().toString())
        requestBuilder.addHeader(headerTablet, isTablet.toString())
        // Reads context.packageName directly; it holds the same value as pn.
        requestBuilder.addHeader(headerPackageName, context.packageName)
        requestBuilder.addHeader(headerFirstInstallTime, appContract.getFirstInstallTime().toString())
        requestBuilder.addHeader(headerLastUpdateTime, appContract.getLastUpdateTime().toString())
        return chain.proceed(requestBuilder.build())
    }

    // Header names and the key are assembled at runtime from single characters.
    fun headerApiKey(): String =
        "" + pn[0] + pn[7] + "i-k" + pn[2] + "y"

    fun valueApiKey(): String =
        "" + six() + "0" + pn[2] + d() + d() + f() + neuf() + five() + pn[2] + d() + neuf() + three() + four() + pn[2] + b() + "0" + b() + c() + three() + f() + neuf() + neuf() + seven() + neuf() + b() + two() + pn[0] + one() + six() + b() + one() + neuf()

    fun headerDevice(): String =
        "" + d() + e() + v() + i() + c() + e()

    fun headerTimestamp(): String =
        "" + t() + s()

    fun headerAppVersion(): String =
        "" + a() + p() + p()

    fun headerTablet(): String =
        "" + t() + a() + b() + l() + e() + t()

    fun headerPackageName(): String =
        "" + p() + n()

    fun headerFirstInstallTime(): String =
        "" + f() + i()

    fun headerLastUpdateTime(): String =
        "" + l() + u()
}
