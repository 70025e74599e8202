/*
 * Finds the user's two-letter country code, reuses it for 30 minutes and publishes it through
 * read-only state flows. detectCountry holds a mutex and returns a fresh in-memory result if there
 * is one. Otherwise it queries three HTTP endpoints in order, keeps the first valid code and falls
 * back to the device locale. Each result is timestamped and written to SharedPreferences with the
 * session token, so initialize must run first for results to persist and reload.
 */
package me.didit.sdk.core.utils

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Manages geolocation detection with multi-API fallback.
 *
 * Uses only HTTP GET requests.
 *
 * Detection chain:
 * 1. Check session-based SharedPreferences cache
 * 2. Try ipapi.co (primary)
 * 3. Fall back to api.country.is
 * 4. Fall back to ipwho.is
 * 5. Use device locale as last resort
 */
internal object GeolocationManager {

    /** Detected country code (ISO 3166-1 alpha-2). */
    private val _detectedCountry = MutableStateFlow<String?>(null)
    /**
     * Holds the last code from an endpoint or the locale, or null before detection, after reset,
     * or when the locale has no region.
     */
    val detectedCountry: StateFlow<String?> = _detectedCountry.asStateFlow()

    /** Whether detection has been attempted. */
    private val _detectionAttempted = MutableStateFlow(false)
    val detectionAttempted: StateFlow<Boolean> = _detectionAttempted.asStateFlow()

    /** Whether detection is currently in progress. */
    private val _isDetecting = MutableStateFlow(false)
    val isDetecting: StateFlow<Boolean> = _isDetecting.asStateFlow()

    /**
     * Serializes detectCountry: a second caller waits for the first to finish and then usually
     * returns the freshly cached code instead of querying again.
     */
    private val detectionMutex = Mutex()

    /**
     * Thirty minutes, 1,800,000 ms; a code stamped at 10:00 is reused until just before 10:30.
     */
    private const val CACHE_DURATION_MS = 30L * 60L * 1000L
    private const val API_TIMEOUT_SECONDS = 5L

    private const val PREFS_NAME = "didit_geolocation"
    private const val KEY_DETECTED_COUNTRY = "detected_country"
    private const val KEY_DETECTED_AT = "detected_at"
    private const val KEY_SESSION_TOKEN = "session_token"

    /**
     * Stays null until initialize runs; every cache helper returns early without it, so results
     * then live only in memory.
     */
    private var prefs: SharedPreferences? = null
    private var detectedAt: Long? = null
    private var sessionToken: String? = null

    /**
     * API configurations in order of priority.
     */
    private val apiConfigs = listOf(
        // Primary: ipapi.co - returns plain text country code
        GeoAPIConfig(
            url = "https://ipapi.co/country",
            extractCountry = { response ->
                val country = response.trim()
                if (country.length == 2) country.uppercase() else null
            }
        ),
        // Fallback 1: api.country.is - returns JSON
        GeoAPIConfig(
            url = "https://api.country.is",
            extractCountry = { response ->
                try {
                    val json = JSONObject(response)
                    // A missing field yields an empty string, and any value not exactly two
                    // characters long becomes null, so the next endpoint is tried.
                    json.optString("country", "").takeIf { it.length == 2 }?.uppercase()
                } catch (_: Exception) {
                    null
                }
            }
        ),
        // Fallback 2: ipwho.is - returns JSON
        GeoAPIConfig(
            url = "https://ipwho.is",
            extractCountry = { response ->
                try {
                    val json = JSONObject(response)
                    json.optString("country_code", "").takeIf { it.length == 2 }?.uppercase()
                } catch (_: Exception) {
                    null
                }
            }
        )
    )

    /**
     * Initialize the geolocation manager and load any cached result.
     */
    fun initialize(context: Context) {
        // Opens preferences from the application context, then restores a stored result if it is
        // younger than the cache window.
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadFromCache()
    }

    /**
     * Detect country with caching and fallback.
     * Returns the detected country code, or a device locale fallback.
     * Returns null if a detection is already in progress.
     */
    suspend fun detectCountry(): String? = detectionMutex.withLock {
        // Check cache first
        val cachedCountry = _detectedCountry.value
        // The cache counts only if both a code and a timestamp exist, so a null locale fallback
        // forces a new detection on the next call.
        val cachedAt = detectedAt
        if (cachedCountry != null && cachedAt != null &&
            System.currentTimeMillis() - cachedAt < CACHE_DURATION_MS
        ) {
            if (!_detectionAttempted.value) {
                _detectionAttempted.value = true
            }
            return cachedCountry
        }

        // Skip if already detecting
        if (_isDetecting.value) return null

        _isDetecting.value = true
        _detectionAttempted.value = false

        // Try each API in order
        for (config in apiConfigs) {
            // A CancellationException is rethrown after clearing isDetecting, so cancellation
            // propagates; any other exception is logged and the next endpoint is tried.
            try {
                val country = fetchCountry(config)
                if (country != null) {
                    _detectedCountry.value = country
                    _detectionAttempted.value = true
                    _isDetecting.value = false
                    detectedAt = System.currentTimeMillis()
                    saveToCache()
                    return country
                }
            } catch (e: CancellationException) {
                _isDetecting.value = false
                throw e
            } catch (e: Exception) {
                if (SdkLogger.isEnabled()) {
                    android.util.Log.e("DiditSDK", "[Geolocation] Failed to detect country from ${config.url}: ${e.message}")
                }
            }
        }

        // All APIs failed - use device locale as fallback
        val deviceLocale = getDeviceLocaleCountry()
        if (SdkLogger.isEnabled()) {
            android.util.Log.e("DiditSDK", "[Geolocation] All APIs failed, using device locale fallback: $deviceLocale")
        }
        // Reached when every endpoint returned null or threw; the locale result, possibly null, is
        // timestamped and cached like a network result.
        _detectedCountry.value = deviceLocale
        _detectionAttempted.value = true
        _isDetecting.value = false
        detectedAt = System.currentTimeMillis()
        saveToCache()
        return deviceLocale
    }

    /**
     * Reset detection state and cache.
     */
    fun reset() {
        // Clears memory and stored state together, including the session token, so the next
        // detectCountry call goes to the network.
        _detectedCountry.value = null
        _detectionAttempted.value = false
        _isDetecting.value = false
        detectedAt = null
        sessionToken = null
        clearCache()
    }

    /**
     * Set the session token to invalidate cache when session changes.
     */
    fun setSessionToken(token: String) {
        // No stored token: this one is stored. Same token: nothing changes. A different token:
        // reset clears the country, then the new token is saved with no country and a zero
        // timestamp.
        val current = sessionToken
        if (current != null && current != token) {
            reset()
            sessionToken = token
            saveToCache()
            return
        }
        if (current == null) {
            sessionToken = token
            saveToCache()
        }
    }

    // MARK: - Private Methods

    private suspend fun fetchCountry(config: GeoAPIConfig): String? = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because execute blocks the thread; any failure, including a
        // timeout, is logged and turned into null.
        try {
            val request = Request.Builder()
                .url(config.url)
                .get()
                .build()

            val response = httpClient.newCall(request).execute()

            if (!response.isSuccessful) {
                response.close()
                return@withContext null
            }

            // string() reads the whole body and closes the response; the config's parser decides
            // whether it holds a usable code.
            val body = response.body?.string() ?: return@withContext null
            config.extractCountry(body)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) {
                android.util.Log.e("DiditSDK", "[Geolocation] API request failed: ${e.message}")
            }
            null
        }
    }

    private fun getDeviceLocaleCountry(): String? {
        // The country is empty for a locale without a region, which fails the length check and
        // yields null.
        val countryCode = java.util.Locale.getDefault().country
        return if (countryCode.length == 2) {
            countryCode.uppercase()
        } else {
            null
        }
    }

    private fun loadFromCache() {
        val p = prefs ?: return
        // getLong defaults to 0, so a stored country without a timestamp is neither loaded nor
        // cleared.
        val cached = p.getString(KEY_DETECTED_COUNTRY, null) ?: return
        val cachedAt = p.getLong(KEY_DETECTED_AT, 0L)

        if (cachedAt > 0) {
            val age = System.currentTimeMillis() - cachedAt
            // Example: an entry saved 40 minutes ago has an age of 2,400,000 ms, which is past the
            // window, so it is removed instead of loaded.
            if (age < CACHE_DURATION_MS) {
                _detectedCountry.value = cached
                detectedAt = cachedAt
                sessionToken = p.getString(KEY_SESSION_TOKEN, null)
            } else {
                clearCache()
            }
        }
    }

    private fun saveToCache() {
        val p = prefs ?: return
        // apply writes asynchronously; a missing timestamp is stored as 0, which loadFromCache
        // later treats as no cache.
        p.edit().apply {
            putString(KEY_DETECTED_COUNTRY, _detectedCountry.value)
            putLong(KEY_DETECTED_AT, detectedAt ?: 0L)
            putString(KEY_SESSION_TOKEN, sessionToken)
            apply()
        }
    }

    private fun clearCache() {
        val p = prefs ?: return
        p.edit().apply {
            remove(KEY_DETECTED_COUNTRY)
            remove(KEY_DETECTED_AT)
            remove(KEY_SESSION_TOKEN)
            apply()
        }
    }

    // MARK: - HTTP Client

    private val httpClient: OkHttpClient by lazy {
        // Built on the first request; each call may wait up to five seconds to connect and five
        // more to read before it fails.
        OkHttpClient.Builder()
            .connectTimeout(API_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(API_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }
}
