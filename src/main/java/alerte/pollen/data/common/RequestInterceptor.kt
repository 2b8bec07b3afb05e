/*
 * Rewrites each outgoing request so its URL carries a platform parameter and an app token
 * parameter. It fails early with InternetConnectivityException when offline. intercept copies the
 * request with the new URL and passes the copy down the chain.
 */
package alerte.pollen.data.common

import alerte.pollen.domain.exceptions.InternetConnectivityException
import alerte.pollen.domain.helpers.isInternetAvailable

import android.content.Context

import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Connection
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class RequestInterceptor(val context: Context) : Interceptor {
    // Stub chain whose every operation is unimplemented.
    private val emptyChain = object : Interceptor.Chain {
        override fun proceed(request: Request): Response = TODO("not implemented")

        override fun connection(): Connection? = TODO("not implemented")

        override fun request(): Request = TODO("not implemented")

        override fun writeTimeoutMillis(): Int = TODO("not implemented")

        override fun call(): Call = TODO("not implemented")

        override fun withWriteTimeout(timeout: Int, unit: TimeUnit): Interceptor.Chain = TODO("not implemented")

        override fun connectTimeoutMillis(): Int = TODO("not implemented")

        override fun withConnectTimeout(timeout: Int, unit: TimeUnit): Interceptor.Chain = TODO("not implemented")

        override fun withReadTimeout(timeout: Int, unit: TimeUnit): Interceptor.Chain = TODO("not implemented")

        override fun readTimeoutMillis(): Int = TODO("not implemented")
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        if (context.isInternetAvailable() == false) throw InternetConnectivityException()
        val request = chain.request()
        // newBuilder keeps the method, headers and body and replaces only the URL, which goes to a
        // String and back.
        return chain.proceed(
            request.newBuilder().url(addParams(request.url.toString())).build()
        )
    }

    /**
     * Picks the separator by whether a '?' is already present. A URL ending in /forecast becomes
     * /forecast?platform=android&app_token=..., while /forecast?day=1 gets &platform=... appended.
     * Nothing checks for existing parameters, so a URL that already has platform ends up with it
     * twice.
     */
    private fun addParams(url: String): String {
        return "$url${if (url.contains("?")) "&" else "?"}" +
                "platform=android&app_token=YOUR_APP_TOKEN"
    }
}
