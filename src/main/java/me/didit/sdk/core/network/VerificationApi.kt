/*
 * Sends email and phone one-time-code requests to the verification endpoints and turns the replies
 * into typed results. Each public function builds a body map and passes it to buildJsonRequest,
 * which adds device fingerprint data to both the payload and the headers. It then executes the
 * call synchronously on the shared client and hands the response to handleResponse for decoding.
 * runApiCall wraps every call, so HTTP errors and network failures come back as Result.failure
 * instead of propagating as exceptions.
 */
package me.didit.sdk.core.network

import android.util.Log
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Thin HTTP client for the Email and Phone OTP networking endpoints.
 *
 * All calls are blocking I/O — invoke from a background thread / coroutine Dispatcher.IO.
 *
 * Shared components used:
 * - [ApiConfig.url] for URL construction
 * - [DeviceFingerprintTransport] for header/payload enrichment
 * - Gson for JSON serialization/deserialization
 */
internal object VerificationApi {

    /**
     * One client serves all four calls. A connection attempt fails after 30 s and a stalled read
     * or write after 60 s, surfacing as an exception that runApiCall turns into a failure.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val jsonMediaType = "application/json".toMediaType()

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun buildJsonRequest(
        url: String,
        body: Map<String, Any>,
        sessionToken: String,
        deviceId: String,
    ): Request {
        val context = DiditSdk.applicationContext
        // Enrichment happens before serialization, so the fingerprint fields end up in the same
        // JSON object as the caller's keys.
        val enrichedBody = DeviceFingerprintTransport.enrichJsonPayload(body, context)
        val jsonStr = gson.toJson(enrichedBody)

        val requestBuilder = Request.Builder()
            .url(url)
            .post(jsonStr.toRequestBody(jsonMediaType))
            .addHeader("Content-Type", "application/json")
            .addHeader("Session-Token", sessionToken)

        // Fingerprint headers are added last, after Content-Type and Session-Token are already on
        // the builder.
        return DeviceFingerprintTransport.addHeaders(requestBuilder, context, deviceId).build()
    }

    private fun <T> handleResponse(response: Response, clazz: Class<T>): T {
        // The body is read once up front because both the error path and the success path need it.
        val body = response.body?.string()
        if (!response.isSuccessful) {
            // Any non-2xx status throws. For example, a 400 with {"detail":"Invalid code"}
            // produces an ApiException carrying message "Invalid code".
            throw ApiException(response.code, parseErrorMessage(body, response.code))
        }
        if (body == null) {
            throw ApiException(response.code, "Empty response body")
        }
        return gson.fromJson(body, clazz)
    }

    /**
     * Extracts a human-readable error message from an error response body.
     *
     * Checked in order:
     * - `{"detail": "..."}`
     * - `{"phone_number": ["..."]}` / `{"email": ["..."]}` — field errors
     * - `{"code": ["..."]}`
     */
    private fun parseErrorMessage(responseBody: String?, statusCode: Int): String {
        // With no body there is nothing to parse, so only the status code is reported.
        if (responseBody == null) return "Request failed with status $statusCode"
        return try {
            @Suppress("UNCHECKED_CAST")
            val map = gson.fromJson(responseBody, Map::class.java) as Map<String, Any?>
            // 1. detail
            val detail = map["detail"] as? String
            // detail is used only when it is a string; any other type falls through to the field
            // checks.
            if (detail != null) return detail
            // 2. field-level errors — e.g. {"phone_number": ["..."], "email": ["..."]}
            val fieldError = (map["phone_number"] as? List<*>)?.firstOrNull()?.toString()
                ?: (map["email"] as? List<*>)?.firstOrNull()?.toString()
            if (fieldError != null) return fieldError
            // 3. code
            val code = (map["code"] as? List<*>)?.firstOrNull()?.toString()
            if (code != null) return code
            "Request failed with status $statusCode"
        } catch (e: Exception) {
            "Request failed with status $statusCode"
        }
    }

    /**
     * Runs [block] and wraps the result in [Result], logging any failure.
     */
    private suspend fun <T> runApiCall(block: suspend () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: ApiException) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[VerificationApi] API error ${e.statusCode}: ${e.message}")
            }
            Result.failure(e)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[VerificationApi] Network error: ${e.message}")
            }
            Result.failure(e)
        }

    // ── Email OTP ────────────────────────────────────────────────────────────

    suspend fun emailVerify(
        sessionToken: String,
        email: String,
        locale: String,
        deviceId: String,
    ): Result<EmailVerifyResponse> = runApiCall {
        // The session token and device id are not in the body; they travel in headers added by
        // buildJsonRequest.
        val body = mapOf<String, Any>("email" to email, "locale" to locale)
        val request = buildJsonRequest(ApiConfig.url("/v1/email/verify/"), body, sessionToken, deviceId)
        handleResponse(okHttpClient.newCall(request).execute(), EmailVerifyResponse::class.java)
    }

    suspend fun emailVerifyCheck(
        sessionToken: String,
        email: String,
        code: String,
        locale: String,
        deviceId: String,
    ): Result<NextStepResponse> = runApiCall {
        // The email and locale match the earlier emailVerify call, with the submitted code added.
        val body = mapOf<String, Any>("email" to email, "code" to code, "locale" to locale)
        val request = buildJsonRequest(ApiConfig.url("/v1/email/verify/check/"), body, sessionToken, deviceId)
        handleResponse(okHttpClient.newCall(request).execute(), NextStepResponse::class.java)
    }

    // ── Phone OTP ────────────────────────────────────────────────────────────

    suspend fun phoneVerify(
        sessionToken: String,
        phoneNumber: String,
        locale: String,
        preferredChannel: String,
        deviceId: String,
    ): Result<PhoneVerifyResponse> = runApiCall {
        // Unlike the other three calls, this body also carries device_id and platform, model and
        // OS details alongside the phone number and delivery channel.
        val body = mapOf<String, Any>(
            "phone_number" to phoneNumber,
            "locale" to locale,
            "preferred_channel" to preferredChannel,
            "device_id" to deviceId,
            "device_platform" to "android",
            "device_model" to android.os.Build.MODEL,
            "os_version" to android.os.Build.VERSION.RELEASE,
            "app_version" to "1.0.0",
        )
        val request = buildJsonRequest(ApiConfig.url("/v1/phone/verify/"), body, sessionToken, deviceId)
        handleResponse(okHttpClient.newCall(request).execute(), PhoneVerifyResponse::class.java)
    }

    suspend fun phoneVerifyCheck(
        sessionToken: String,
        phoneNumber: String,
        code: String,
        locale: String,
        deviceId: String,
    ): Result<NextStepResponse> = runApiCall {
        val body = mapOf<String, Any>("phone_number" to phoneNumber, "code" to code, "locale" to locale)
        val request = buildJsonRequest(ApiConfig.url("/v1/phone/verify/check/"), body, sessionToken, deviceId)
        handleResponse(okHttpClient.newCall(request).execute(), NextStepResponse::class.java)
    }
}
