package me.didit.sdk.core.network

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the session token and the device fingerprint headers to every request of the API client.
 */
class HeaderInterceptor(private val context: Context) : Interceptor {

    @Volatile
    var sessionToken: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        sessionToken?.let { builder.header("Session-Token", it) }
        DeviceFingerprintTransport.addHeaders(builder, context)
        return chain.proceed(builder.build())
    }
}
