/*
 * Sends the KYB business-verification calls (search, search status, select, party email, submit,
 * key people, document upload) to the backend and turns each reply into a typed model wrapped in a
 * Result. Each call builds its URL with kybUrl, which adds an optional node_id query, then
 * attaches the Session-Token header and device fingerprint data from DeviceFingerprintTransport.
 * It runs on the shared OkHttp client and passes through handleResponse, which parses the body
 * with one shared Gson instance. runApiCall turns any thrown exception into Result.failure, so
 * callers never see a throw from the public methods.
 */
package me.didit.sdk.core.network

import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.kyb.KybCheckResponse
import me.didit.sdk.models.kyb.KybDocumentUploadResponse
import me.didit.sdk.models.kyb.KybKeyPeopleSubmitPayload
import me.didit.sdk.models.kyb.KybSearchPayload
import me.didit.sdk.models.kyb.KybSearchResponse
import me.didit.sdk.models.kyb.KybSelectPayload
import me.didit.sdk.models.kyb.KybSendPartyEmailPayload
import me.didit.sdk.models.kyb.KybSendPartyEmailResponse
import me.didit.sdk.models.kyb.KybSubmitPayload
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * API methods for the KYB (Know Your Business) verification flow.
 *
 * All JSON POST requests are enriched with
 * device fingerprint signals via DeviceFingerprintTransport.
 */
internal object KybApi {

    /**
     * One client is shared by every call in this object, so these timeouts apply to all of them.
     * Writes get 60 seconds because multipart document uploads can be large.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    private val jsonMediaType = "application/json".toMediaType()

    /**
     * Builds a JSON POST request with device fingerprint enrichment and headers.
     */
    private fun buildJsonRequest(url: String, body: String, sessionToken: String): Request {
        // The SDK application context is read on every request, so the SDK must already hold a
        // context before any KYB call is made.
        val context = DiditSdk.applicationContext
        // The fingerprint data is merged into the serialized JSON before it becomes the request
        // body, so the server receives one JSON object holding both the payload and the device
        // signals.
        val enrichedBody = DeviceFingerprintTransport.enrichJsonString(body, context)

        val builder = Request.Builder()
            .url(url)
            .post(enrichedBody.toRequestBody(jsonMediaType))
            .addHeader("Content-Type", "application/json")
            .addHeader("Session-Token", sessionToken)

        // Fingerprint headers are added last, on top of Content-Type and Session-Token.
        return DeviceFingerprintTransport.addHeaders(builder, context).build()
    }

    /**
     * Handles the HTTP response: parses JSON or throws ApiException.
     *
     * The response body is parsed directly, without extracting a "data" wrapper.
     */
    private fun <T> handleResponse(response: Response, clazz: Class<T>): T {
        // The body can be read only once, so it is kept as a string and used both for error
        // parsing and for success parsing.
        val body = response.body?.string()

        if (!response.isSuccessful) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[KybApi] Response ${response.code}: $body")
            }
            // On a non-2xx reply the status code and the extracted message both go into
            // ApiException, and runApiCall turns that into Result.failure.
            val errorMessage = parseErrorMessage(body, response.code)
            throw ApiException(response.code, errorMessage)
        }

        if (body == null) {
            throw ApiException(response.code, "Empty response body")
        }
        // The success body is mapped straight onto the requested model class, with no unwrapping
        // step.
        return gson.fromJson(body, clazz)
    }

    private fun kybUrl(base: String, nodeId: String?): String {
        // A null, empty or whitespace-only nodeId leaves the URL untouched, so no empty node_id
        // parameter is ever sent.
        if (nodeId.isNullOrBlank()) return base
        // URLEncoder uses form encoding, so a node id "a b/c" becomes "a+b%2Fc". The base must not
        // already carry a query string, because "?" is appended without checking.
        val encoded = URLEncoder.encode(nodeId, "UTF-8")
        return "$base?node_id=$encoded"
    }

    /**
     * Extracts a human-readable error message from a JSON error response body.
     *
     * Field name priority:
     *   - "non_field_errors"      → join list to string
     *   - "detail"                → direct string
     *   - "message"               → direct string
     *   - "company_data"          → map each key: "key: value"
     *   - All remaining keys      → map each: "key: value"
     *   - Final fallback          → "Request failed with status $statusCode"
     */
    private fun parseErrorMessage(responseBody: String?, statusCode: Int): String {
        // A missing body skips JSON parsing and returns the status-only message.
        if (responseBody == null) return "Request failed with status $statusCode"
        return try {
            // A body that is not a JSON object, such as an HTML page or a JSON array, makes Gson
            // throw, and the catch below returns the status-only message.
            val map = gson.fromJson(responseBody, Map::class.java)
                ?: return "Request failed with status $statusCode"

            // non_field_errors → join list
            (map["non_field_errors"] as? List<*>)?.let { list ->
                return list.joinToString(", ")
            }

            // Unified helper: handles both List<*> (join with ", ") and scalar (toString)
            fun formatEntry(key: Any?, value: Any?): String =
                if (value is List<*>) "$key: ${value.joinToString(", ")}"
                else "$key: $value"

            // detail → direct
            val detail = map["detail"] as? String
            // A non-string "detail", such as a list, fails the cast and is not returned here. It
            // still shows up later in the all-fields join.
            if (detail != null) return detail

            // message → direct
            map["message"] as? String
                ?: // company_data → key-value lines
                (map["company_data"] as? Map<*, *>)?.let { companyMap ->
                    companyMap.entries.joinToString("; ") { (k, v) -> formatEntry(k, v) }
                }
                ?: // all remaining fields → key: value
                map.entries.joinToString("; ") { (k, v) -> formatEntry(k, v) }
                    .takeIf { it.isNotBlank() }
                ?: "Request failed with status $statusCode"
        } catch (_: Exception) {
            "Request failed with status $statusCode"
        }
    }

    /**
     * Wraps a suspending block in try/catch, returning [Result].
     */
    private suspend fun <T> runApiCall(block: suspend () -> T): Result<T> = try {
        // Any exception thrown inside the block, including OkHttp IOExceptions from execute() and
        // Gson parse errors, is caught below and returned as a failure value.
        Result.success(block())
    } catch (e: ApiException) {
        // ApiException is caught before the general Exception so that HTTP failures are logged
        // with their status code.
        if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[KybApi] API error ${e.statusCode}: ${e.message}")
        }
        Result.failure(e)
    } catch (e: Exception) {
        if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[KybApi] Network error: ${e.message}")
        }
        Result.failure(e)
    }

    /**
     * POST /v1/kyb/search/?node_id=
     */
    suspend fun kybSearch(
        sessionToken: String,
        payload: KybSearchPayload,
        nodeId: String? = null,
    ): Result<KybSearchResponse> = runApiCall {
        // Every JSON call follows the same steps: URL with optional node_id, Gson serialization,
        // fingerprint-enriched request, a synchronous execute() on the current thread, then typed
        // parsing.
        val url = kybUrl(ApiConfig.url("/v1/kyb/search/"), nodeId)
        val body = gson.toJson(payload)
        val request = buildJsonRequest(url, body, sessionToken)
        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, KybSearchResponse::class.java)
    }

    /**
     * GET /v1/kyb/search/status/?node_id=
     */
    suspend fun kybSearchStatus(
        sessionToken: String,
        nodeId: String? = null,
    ): Result<KybSearchResponse> = runApiCall {
        // A GET has no body to enrich, so only the fingerprint headers are added here and not the
        // JSON payload fields.
        val context = DiditSdk.applicationContext
        val url = kybUrl(ApiConfig.url("/v1/kyb/search/status/"), nodeId)
        val request = DeviceFingerprintTransport.addHeaders(
            Request.Builder()
                .url(url)
                .get()
                .addHeader("Session-Token", sessionToken),
            context,
        ).build()
        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, KybSearchResponse::class.java)
    }

    /**
     * POST /v1/kyb/select/?node_id=
     */
    suspend fun kybSelect(
        sessionToken: String,
        payload: KybSelectPayload,
        nodeId: String? = null,
    ): Result<KybCheckResponse> = runApiCall {
        val url = kybUrl(ApiConfig.url("/v1/kyb/select/"), nodeId)
        val body = gson.toJson(payload)
        val request = buildJsonRequest(url, body, sessionToken)
        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, KybCheckResponse::class.java)
    }

    /**
     * POST /v1/kyb/send-party-email/
     */
    suspend fun kybSendPartyEmail(
        sessionToken: String,
        payload: KybSendPartyEmailPayload,
    ): Result<KybSendPartyEmailResponse> = runApiCall {
        // A caller-supplied locale is kept. Only a null locale is filled from the SDK language
        // code before serialization.
        val finalPayload = if (payload.locale == null) {
            payload.copy(locale = DiditSdk.languageCode)
        } else {
            payload
        }
        // This endpoint takes no node_id, so the URL is used as is.
        val url = ApiConfig.url("/v1/kyb/send-party-email/")
        val body = gson.toJson(finalPayload)
        val request = buildJsonRequest(url, body, sessionToken)
        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, KybSendPartyEmailResponse::class.java)
    }

    /**
     * POST /v1/kyb/submit/?node_id=
     */
    suspend fun kybSubmit(
        sessionToken: String,
        payload: KybSubmitPayload,
        nodeId: String? = null,
    ): Result<NextStepResponse> = runApiCall {
        val url = kybUrl(ApiConfig.url("/v1/kyb/submit/"), nodeId)
        val body = gson.toJson(payload)
        val request = buildJsonRequest(url, body, sessionToken)
        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, NextStepResponse::class.java)
    }

    /**
     * POST /v1/kyb/key-people/?node_id=
     * Submit key people separately from the main business submit.
     */
    suspend fun kybSubmitKeyPeople(
        sessionToken: String,
        payload: KybKeyPeopleSubmitPayload,
        nodeId: String? = null,
    ): Result<NextStepResponse> = runApiCall {
        val url = kybUrl(ApiConfig.url("/v1/kyb/key-people/"), nodeId)
        val body = gson.toJson(payload)
        val request = buildJsonRequest(url, body, sessionToken)
        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, NextStepResponse::class.java)
    }

    /**
     * POST /v1/kyb/documents/?node_id=
     * Multipart upload for company documents (images + PDFs).
     *
     * @param sessionToken Session authentication token.
     * @param documents List of files to upload (JPEG, PNG, WebP, or PDF).
     * @param nodeId Node identifier, sent as the node_id query parameter.
     * @param locale Language code, sent as the "locale" form field.
     */
    suspend fun kybUploadDocuments(
        sessionToken: String,
        documents: List<File>,
        nodeId: String? = null,
        locale: String? = null,
    ): Result<KybDocumentUploadResponse> = runApiCall {
        // The FORM type makes the body multipart/form-data. OkHttp sets the Content-Type with its
        // boundary from the body, so no Content-Type header is added by hand.
        val multipartBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)

        for (file in documents) {
            // The MIME type is picked from the file extension only, ignoring case. "scan.PDF"
            // becomes application/pdf, while "photo.heic" or a name with no extension falls
            // through to image/jpeg.
            val mimeType = when {
                file.name.endsWith(".pdf", ignoreCase = true) -> "application/pdf"
                file.name.endsWith(".png", ignoreCase = true) -> "image/png"
                file.name.endsWith(".webp", ignoreCase = true) -> "image/webp"
                else -> "image/jpeg"
            }.toMediaType()

            // Every file is sent under the same "documents" field name, so the server gets a
            // repeated field with one part per file. An empty list sends no file parts.
            multipartBuilder.addFormDataPart("documents", file.name, file.asRequestBody(mimeType))
        }

        if (locale != null) {
            multipartBuilder.addFormDataPart("locale", locale)
        }

        val context = DiditSdk.applicationContext
        // The body here is not JSON, so the fingerprint data is added as extra form parts instead
        // of being merged into JSON.
        DeviceFingerprintTransport.addMultipartPayload(multipartBuilder, context)

        val url = kybUrl(ApiConfig.url("/v1/kyb/documents/"), nodeId)
        val request = DeviceFingerprintTransport.addHeaders(
            Request.Builder()
                .url(url)
                .post(multipartBuilder.build())
                .addHeader("Session-Token", sessionToken),
            context,
        ).build()
        // The file contents are streamed from disk while the request is written, so each file must
        // still exist and be readable until execute() returns.
        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, KybDocumentUploadResponse::class.java)
    }
}
