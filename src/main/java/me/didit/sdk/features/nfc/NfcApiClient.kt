package me.didit.sdk.features.nfc

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonParser

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.nfc.models.NfcDataGroups
import me.didit.sdk.features.nfc.models.NfcReadResult
import me.didit.sdk.models.NextStepResponse

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Networking client for the NFC verification API.
 * Handles both EPassport data upload and skipping.
 */
internal object NfcApiClient {

    /**
     * One Gson instance serves both calls; Gson is thread-safe, so concurrent uploads and skips
     * can share it.
     */
    private val gson = Gson()

    /**
     * Shared OkHttpClient used for all NFC requests.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Uploads EPassport data to the identity backend for verification.
     *
     * @param sessionToken The session token
     * @param nfcData The data groups and SOD from the passport
     * @param context Android context used for device fingerprinting
     * @return NextStepResponse describing the next step
     * @throws NfcApiException if the request fails or the response is empty or invalid
     */
    suspend fun uploadNfc(
        sessionToken: String,
        nfcData: NfcReadResult,
        context: Context
    ): NextStepResponse = withContext(Dispatchers.IO) {
        val url = ApiConfig.url("/v1/kyc/epassport/")

        // Only these four groups are sent, whatever else the read returned. A group missing from
        // the map is passed as null.
        val groups = NfcDataGroups(
            nfcData.dgs["DG1"],
            nfcData.dgs["DG2"],
            nfcData.dgs["DG7"],
            nfcData.dgs["DG11"]
        )

        val payload = mapOf(
            "dgs" to groups,
            "sod" to nfcData.sod
        )

        // Fingerprint fields are merged into the map before serialization, so they end up in the
        // same JSON body as the data groups.
        val enriched = DeviceFingerprintTransport.enrichJsonPayload(payload.filterValues { it != null } as Map<String, Any>, context)
        val jsonBody = gson.toJson(enriched)
        val body = jsonBody.toRequestBody("application/json".toMediaType())

        val request = DeviceFingerprintTransport.addHeaders(
            Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Session-Token", sessionToken)
                .addHeader("Content-Type", "application/json"),
            context
        ).build()

        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[NfcApiClient] Uploading NFC data to $url")
        }

        // execute() blocks until the server answers, which is why the whole function runs on
        // Dispatchers.IO.
        val response = okHttpClient.newCall(request).execute()
        // The body is read before the status check so that error responses can still supply a
        // message. It can only be consumed once, so every later step reuses this string.
        val responseBody = response.body?.string()

        if (!response.isSuccessful) {
            // Prefer the "detail" field of a JSON error response
            val detail = extractErrorDetail(responseBody)
            // With no usable detail, the message carries the HTTP status, for example "NFC upload
            // failed (400)".
            val errorMsg = detail ?: "NFC upload failed (${response.code})"
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[NfcApiClient] Upload failed: $errorMsg")
            }
            throw NfcApiException(errorMsg, response.code)
        }

        if (responseBody == null) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[NfcApiClient] Empty response body")
            }
            // A status code of 0 marks failures after a successful HTTP status, so callers can
            // tell them apart from server errors.
            throw NfcApiException("Empty response", 0)
        }

        // A body that is not valid JSON throws Gson's parse exception here, not NfcApiException.
        val result = gson.fromJson(responseBody, NextStepResponse::class.java)
        // A 2xx response is still rejected when its valid flag is false.
        if (!result.valid) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[NfcApiClient] Response invalid")
            }
            throw NfcApiException("Invalid response", 0)
        }

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[NfcApiClient] Upload successful, next step: ${result.nextStepEnum}")
        }
        result
    }

    /**
     * Skips NFC reading for this session.
     *
     * @param sessionToken The session token
     * @param context Android context used for device fingerprinting
     * @return NextStepResponse indicating what to do next
     * @throws NfcApiException if the request fails or the response is empty or invalid
     */
    suspend fun skipNfc(
        sessionToken: String,
        context: Context
    ): NextStepResponse = withContext(Dispatchers.IO) {
        val url = ApiConfig.url("/v1/kyc/epassport/skip/")

        // The skip request carries only the SDK language code before the fingerprint fields are
        // added.
        val payload = mapOf(
            "locale" to DiditSdk.languageCode
        )

        val enriched = DeviceFingerprintTransport.enrichJsonPayload(payload, context)
        val jsonBody = gson.toJson(enriched)
        val body = jsonBody.toRequestBody("application/json".toMediaType())

        val request = DeviceFingerprintTransport.addHeaders(
            Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Session-Token", sessionToken)
                .addHeader("Content-Type", "application/json"),
            context
        ).build()

        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[NfcApiClient] Skipping NFC at $url")
        }

        val response = okHttpClient.newCall(request).execute()
        val responseBody = response.body?.string()

        if (!response.isSuccessful) {
            val detail = extractErrorDetail(responseBody)
            val errorMsg = detail ?: "NFC skip failed (${response.code})"
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[NfcApiClient] Skip failed: $errorMsg")
            }
            throw NfcApiException(errorMsg, response.code)
        }

        if (responseBody == null) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[NfcApiClient] Empty response body")
            }
            throw NfcApiException("Empty response", 0)
        }

        val result = gson.fromJson(responseBody, NextStepResponse::class.java)
        if (!result.valid) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[NfcApiClient] Skip response invalid")
            }
            throw NfcApiException("Invalid response", 0)
        }

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[NfcApiClient] Skip successful, next step: ${result.nextStepEnum}")
        }
        result
    }

    /**
     * Tries to extract the "detail" field from a JSON error response.
     * Returns null if the body is missing or cannot be parsed.
     */
    private fun extractErrorDetail(responseBody: String?): String? {
        if (responseBody == null) return null
        return try {
            // asJsonObject throws for arrays and primitives. asString throws when detail is a JSON
            // null or an object. The catch turns each of these into null.
            val jsonObject = JsonParser.parseString(responseBody).asJsonObject
            jsonObject.get("detail")?.asString
        } catch (e: Exception) {
            null
        }
    }
}
