/*
 * Builds one Retrofit client with Gson conversion, RxJava 2 call adapters and an OkHttp client
 * carrying a HeadersInterceptor, then hands out service implementations through create.
 * Constructing the class also stores it as the shared instance, so it must be constructed once
 * before anything calls get.
 */
package alerte.pollen.data.common

import android.content.Context

import com.google.gson.GsonBuilder

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The system property that points the API at another server, such as the stand-in on this machine.
 */
const val API_URL_SETTING = "alerte.pollen.api.url"

class RetrofitConnector(val context: Context) {

    companion object {
        private var instance: RetrofitConnector? = null
        /**
         * Throws until a constructor has run; a later construction replaces the stored instance.
         */
        fun get(): RetrofitConnector {
            if (instance == null)
                throw Exception("RetrofitConnector was not initialized")
            return instance!!
        }
    }

    private var retrofit: Retrofit

    init {
        instance = this
        val gson = GsonBuilder().create()
        // The base URL comes from the API_URL_SETTING system property when it is set, and
        // otherwise from a fixed default.
        retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty(API_URL_SETTING) ?: "https://service.example/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(createOkHttpClient())
                .build()
    }

    private fun createOkHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.addNetworkInterceptor(HeadersInterceptor(context))

        return builder
                .build()
    }

    fun <T> create(service: Class<T>): T {
        return retrofit.create(service)
    }
}
