package me.didit.sdk.core.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import me.didit.sdk.core.utils.SdkLogger
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Objects
import java.util.concurrent.TimeUnit

/**
 * API Client for Didit SDK.
 *
 * ## Logging
 *
 * HTTP request/response logging is only enabled when [SdkLogger] is enabled.
 */
object ApiClient {

    private var headerInterceptor: HeaderInterceptor? = null
    private var retrofit: Retrofit? = null

    private fun logHttp(message: String) {
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "HTTP: $message")
        }
    }

    /**
     * Create an implementation of the specified service interface.
     * ApiClient must be initialized before calling this method.
     */
    fun <T> createService(serviceClass: Class<T>): T {
        // Local copy lets the null check and create() use the same value even if reset() clears
        // the field meanwhile.
        val retrofit = retrofit
            ?: throw IllegalStateException("ApiClient must be initialized before creating services. Call ApiClient.initialize(context) first.")
        return retrofit.create(serviceClass)
    }

    /**
     * Session token for API requests, held by the HeaderInterceptor.
     *
     * @param token The session token, or null to clear.
     */
    var sessionToken: String?
        get() = headerInterceptor?.sessionToken
        set(token) {
            // Before initialize() or after reset() there is no interceptor, so the token is
            // dropped and the getter returns null.
            headerInterceptor?.sessionToken = token
            if (token != null) {
                if (SdkLogger.isEnabled) Log.d("DiditSDK", "Session token updated")
            } else {
                if (SdkLogger.isEnabled) Log.d("DiditSDK", "Session token cleared")
            }
        }

    /**
     * Initialize the API client.
     * Must be called before making any API requests.
     *
     * @param context Android context; its application context is passed to the HeaderInterceptor.
     */
    fun initialize(context: Context) {
        // The interceptor lives as long as this object, so it holds the application context rather
        // than an Activity.
        val appContext = context.applicationContext

        // Each initialize() replaces the interceptor, so a token set on the previous one is not
        // carried over.
        headerInterceptor = HeaderInterceptor(appContext)

        val clientBuilder = OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .writeTimeout(60L, TimeUnit.SECONDS)
            .addInterceptor(headerInterceptor!!)

        // Add logging interceptor for HTTP request/response logging
        if (SdkLogger.isEnabled) {
            // SdkLogger is checked only here; enabling it later adds no HTTP logging until
            // initialize() runs again, while logHttp() rechecks and stops output once disabled.
            val loggingInterceptor = HttpLoggingInterceptor(
                logger = HttpLoggingInterceptor.Logger { message ->
                    ApiClient.logHttp(message)
                }
            ).apply {
                level = HttpLoggingInterceptor.Level.BODY
            }
            // Added after the header interceptor, so the logged request includes the headers that
            // interceptor adds.
            clientBuilder.addInterceptor(loggingInterceptor)
        }

        val okHttpClient = clientBuilder.build()

        val retrofitBuilder = Retrofit.Builder()
        // The trailing slash makes endpoint paths resolve under the base URL.
        retrofitBuilder.baseUrl(ApiConfig.baseUrl + "/")
        Objects.requireNonNull(okHttpClient, "client == null")
        retrofitBuilder.client(okHttpClient)
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(Gson()))
        // Assigned last, so isInitialized becomes true only after the client is fully built.
        retrofit = retrofitBuilder.build()

        if (SdkLogger.isEnabled) Log.i("DiditSDK", "ApiClient initialized with base URL: ${ApiConfig.baseUrl}")
    }

    /**
     * Check if the API client has been initialized.
     * @return true if [initialize] has been called, false otherwise.
     */
    val isInitialized: Boolean
        get() = retrofit != null

    /**
     * Reset the client.
     */
    internal fun reset() {
        // Afterwards createService() throws and sessionToken reads null until initialize() is
        // called again.
        retrofit = null
        headerInterceptor = null
        if (SdkLogger.isEnabled) Log.d("DiditSDK", "ApiClient reset")
    }
}
