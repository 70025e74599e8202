/*
 * Uploads a proof-of-address document, either a PDF or an image, as a multipart form to the POA
 * OCR endpoint and reports progress through state flows. uploadDocument stores the bytes, then
 * performUpload runs the request on the IO dispatcher, moving the status from Uploading to
 * Processing and then to Success, Error, Advanced or Idle. A 5xx reply, an empty body, an invalid
 * response or any exception goes to recoverAfterAmbiguousFailure, which re-reads the session step.
 * Other failures go to handleErrorResponse, which can raise needsPassword so the UI can call
 * retryWithPassword with the stored bytes. reset clears all of this shared state.
 */
package me.didit.sdk.features.poa

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.ErrorMapping
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.models.session.SessionCurrentStep
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class PoaUploadManager(
    private val context: Context,
) {
    /**
     * Dedicated client allowing 30 s to connect and 120 s each for reads and writes, well above
     * OkHttp's 10 s defaults, so a large upload or a slow OCR reply is not cut off early.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    /**
     * Only this class writes the status; callers observe the read-only uploadStatus view.
     */
    private val _uploadStatus = MutableStateFlow<UploadStatusState>(UploadStatusState.Idle)
    internal val uploadStatus: StateFlow<UploadStatusState> = _uploadStatus.asStateFlow()

    /**
     * Set to true only by handleErrorResponse, when a PDF upload fails with a password-related
     * message.
     */
    private val _needsPassword = MutableStateFlow(false)
    val needsPassword: StateFlow<Boolean> = _needsPassword.asStateFlow()

    /**
     * True when the password-failed attempt carried a password, and false when it carried none.
     */
    private val _isIncorrectPassword = MutableStateFlow(false)
    val isIncorrectPassword: StateFlow<Boolean> = _isIncorrectPassword.asStateFlow()

    /**
     * Read only by getConfiguredAgeMonths as a fallback for the expired-document message; neither
     * field is sent in the request.
     */
    var selectedDocumentType: POADocumentType? = null
    var selectedCountryCode: String? = null

    /**
     * Matched case-insensitively as substrings of the server's error text, and only for PDF
     * uploads.
     */
    private val passwordErrorPatterns = listOf(
        "encrypted",
        "password",
        "pdf_password_required",
        "decrypted",
    )

    /**
     * Also drops the stored upload, so a retryWithPassword after reset sends nothing and just
     * returns to Idle.
     */
    fun reset() {
        _uploadStatus.value = UploadStatusState.Idle
        lastUploadParams = null
        _needsPassword.value = false
        _isIncorrectPassword.value = false
    }

    /**
     * Snapshot of the last upload, kept so a password retry can resend the same bytes and MIME
     * type.
     */
    data class UploadParams(
        val data: ByteArray,
        val mimeType: String,
        val password: String?,
    )

    /**
     * Holds the whole document in memory until the next upload or reset.
     */
    private var lastUploadParams: UploadParams? = null

    suspend fun uploadDocument(
        data: ByteArray,
        mimeType: String,
        password: String? = null,
    ) {
        // Stored before the request so a later password retry has the data even if this attempt
        // fails.
        lastUploadParams = UploadParams(data, mimeType, password)
        performUpload(data, mimeType, password)
    }

    /**
     * Resends the stored bytes with the new password; the stored params keep their original
     * password, so each retry supplies its own.
     */
    suspend fun retryWithPassword(password: String) {
        val params = lastUploadParams
        if (params == null) {
            _uploadStatus.value = UploadStatusState.Idle
            return
        }
        // Flags are cleared before the new attempt; handleErrorResponse sets them again if the
        // password is still rejected.
        _needsPassword.value = false
        _isIncorrectPassword.value = false
        performUpload(params.data, params.mimeType, password)
    }

    fun resetPasswordState() {
        _needsPassword.value = false
        _isIncorrectPassword.value = false
    }

    /**
     * Runs on Dispatchers.IO because the OkHttp call below is a blocking execute().
     */
    private suspend fun performUpload(
        data: ByteArray,
        mimeType: String,
        password: String?,
    ) = withContext(Dispatchers.IO) {
        _uploadStatus.value = UploadStatusState.Uploading

        // Without a token, no request or event is sent and the status goes straight to Error.
        val sessionToken = ApiClient.sessionToken
        if (sessionToken == null) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[PoaUploadManager] No session token available")
            _uploadStatus.value = UploadStatusState.Error(
                context.getString(R.string.upload_error_no_session),
            )
            return@withContext
        }

        try {
            // Processing is set right after Uploading, before any network work, so observers may
            // never see Uploading.
            _uploadStatus.value = UploadStatusState.Processing

            // The hash is always reported, but PDF bytes are withheld from the event; image bytes
            // are passed along.
            val sdkEvents = EventService
            val sha256 = sdkEvents.sha256Hash(data)
            sdkEvents.poaUploaded(
                if (mimeType == "application/pdf") null else data,
                sha256,
                mimeType,
            )

            // The file name only follows the MIME type; for example, "image/heic" becomes
            // document.jpg while the part's content type stays image/heic.
            val fileName = when (mimeType) {
                "application/pdf" -> "document.pdf"
                "image/png" -> "document.png"
                "image/webp" -> "document.webp"
                "image/tiff" -> "document.tiff"
                else -> "document.jpg"
            }

            val requestBodyBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("document_mimetype", mimeType)
                .addFormDataPart("locale", DiditSdk.languageCode)

            // The password part is added only when non-null; an empty string is still sent.
            if (password != null) {
                requestBodyBuilder.addFormDataPart("document_password", password)
            }

            requestBodyBuilder.addFormDataPart(
                "document",
                fileName,
                data.toRequestBody(mimeType.toMediaType())
            )

            // Fingerprint parts are appended after the document part, before the body is built.
            DeviceFingerprintTransport.addMultipartPayload(requestBodyBuilder, context)

            val requestBody = requestBodyBuilder.build()

            val url = ApiConfig.url("/v2/poa/ocr/")

            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("Session-Token", sessionToken)
                .let { DeviceFingerprintTransport.addHeaders(it, context) }
                .build()

            if (SdkLogger.isEnabled) Log.d("DiditSDK", "[PoaUploadManager] Uploading POA document to $url")

            // Synchronous call; body.string() reads the whole reply into memory.
            val response = okHttpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (!response.isSuccessful) {
                // A 5xx reply does not show whether the upload took effect, so the session step is
                // re-read instead of parsing the error; 4xx replies go to handleErrorResponse.
                if (response.code >= 500) {
                    recoverAfterAmbiguousFailure(
                        reason = "poa_upload_http_${response.code}",
                        message = responseBody ?: "HTTP ${response.code}",
                    )
                    return@withContext
                }
                handleErrorResponse(response.code, responseBody, mimeType, password)
                return@withContext
            }

            if (responseBody == null) {
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[PoaUploadManager] Empty response body")
                recoverAfterAmbiguousFailure(
                    reason = "poa_upload_empty_response",
                    message = context.getString(R.string.upload_error_invalid_response),
                )
                return@withContext
            }

            // Malformed JSON makes Gson throw, which lands in the catch below and triggers step
            // recovery.
            val nextStepResponse = gson.fromJson(responseBody, NextStepResponse::class.java)

            // Session step data is updated before Success is published, so observers reacting to
            // Success see the new data.
            if (nextStepResponse.valid) {
                updateSessionFromResponse(nextStepResponse)

                val nextStep = nextStepResponse.nextStepEnum
                if (SdkLogger.isEnabled) Log.i("DiditSDK", "[PoaUploadManager] Upload successful, next step: $nextStep")
                _uploadStatus.value = UploadStatusState.Success(nextStepResponse)
            } else {
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[PoaUploadManager] Response invalid")
                recoverAfterAmbiguousFailure(
                    reason = "poa_upload_invalid_response",
                    message = context.getString(R.string.upload_error_validation_failed),
                )
            }
        } catch (e: Exception) {
            // Covers network failures, JSON parse errors and anything else thrown above; recovery
            // runs before the failure event is sent.
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[PoaUploadManager] Upload failed: ${e.message}")
            recoverAfterAmbiguousFailure(
                reason = "poa_upload_exception",
                message = context.getString(R.string.upload_error_unknown),
            )
            EventService.attemptFailed(
                SessionEventStep.DOCUMENT_POA_UPLOAD,
                SessionEventComponent.POA_UPLOAD_INPUT,
                e.message ?: "Unknown error",
            )
        }
    }

    /**
     * Suspends until StepRecovery returns the current step. If the session is still on
     * PROOF_OF_ADDRESS, the message is shown as an Error; otherwise the status becomes Advanced
     * with that step, for example after a 502 when the refreshed step is already later in the
     * flow.
     */
    private suspend fun recoverAfterAmbiguousFailure(reason: String, message: String) {
        val currentStep = StepRecovery.refreshCurrentStepUntilSuccess(reason).currentStep
        _uploadStatus.value = if (currentStep == SessionCurrentStep.PROOF_OF_ADDRESS) {
            UploadStatusState.Error(message)
        } else {
            UploadStatusState.Advanced(currentStep)
        }
    }

    /**
     * Handles non-success replies below 500: it picks a message from the JSON body, checks for a
     * PDF password error, and publishes either a password prompt or a localized error.
     */
    private fun handleErrorResponse(
        statusCode: Int,
        responseBody: String?,
        mimeType: String,
        password: String?,
    ) {
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[PoaUploadManager] Upload failed with status: $statusCode")

        var errorMessage = context.getString(R.string.upload_error_unknown)
        var isPasswordError = false
        var maxAgeMonths: Int? = null

        try {
            if (responseBody != null) {
                val jsonObject = JsonParser.parseString(responseBody).asJsonObject

                // The first present key among detail, message and error wins; for example,
                // {"error":"POA_DOCUMENT_EXPIRED"} yields that code. A non-string value throws,
                // and the outer catch then keeps the last assigned message.
                errorMessage = jsonObject.get("detail")?.asString
                    ?: jsonObject.get("message")?.asString
                    ?: jsonObject.get("error")?.asString
                    ?: context.getString(R.string.upload_error_unknown)

                // Parse max_age_months for POA_DOCUMENT_EXPIRED errors
                maxAgeMonths = try {
                    // A non-numeric value only nulls this field; without the inner catch, the
                    // outer one would skip the password check below.
                    jsonObject.get("max_age_months")?.asInt
                } catch (e: Exception) {
                    null
                }

                // For example, detail "PDF is encrypted" sent with no password sets needsPassword
                // with isIncorrectPassword false; the same reply to a retry with "abc" sets
                // isIncorrectPassword true.
                if (mimeType == "application/pdf" && isPdfPasswordError(errorMessage)) {
                    if (SdkLogger.isEnabled) {
                        Log.i("DiditSDK", "[PoaUploadManager] Detected PDF password error")
                    }
                    isPasswordError = true
                    _isIncorrectPassword.value = password != null
                }
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[PoaUploadManager] Failed to parse error response: ${e.message}")
        }

        // A password error leaves the status Idle rather than Error and sends no failure event.
        if (isPasswordError) {
            _uploadStatus.value = UploadStatusState.Idle
            _needsPassword.value = true
        } else {
            // Map the backend error code into a localized message
            val userMessage = when {
                errorMessage == "POA_DOCUMENT_EXPIRED" -> {
                    // Months from the reply take precedence over the configured limit; for
                    // example, max_age_months 3 formats the message with 3. If neither source has
                    // a value, the generic mapping is used.
                    val ageMonths = maxAgeMonths ?: getConfiguredAgeMonths()
                    if (ageMonths != null) {
                        context.getString(R.string.error_poa_document_expired_with_months, ageMonths)
                    } else {
                        ErrorMapping.getErrorMessage(context, errorMessage)
                    }
                }
                statusCode == 400 -> ErrorMapping.getErrorMessage(context, errorMessage)
                // 401 and 403 ignore the server's text and show a fixed unauthorized message; the
                // 400 and fallback branches map the server text the same way.
                statusCode == 401 || statusCode == 403 -> context.getString(R.string.upload_error_unauthorized)
                else -> ErrorMapping.getErrorMessage(context, errorMessage)
            }

            _uploadStatus.value = UploadStatusState.Error(userMessage)

            // The event carries the raw server text or code, not the localized message shown to
            // the user.
            EventService.attemptFailed(
                SessionEventStep.DOCUMENT_POA_UPLOAD,
                SessionEventComponent.POA_UPLOAD_INPUT,
                errorMessage,
            )
        }
    }

    /**
     * Looks up the configured age limit in months for the selected POA document type and country.
     * Returns null if either selection or the session step data is missing.
     */
    private fun getConfiguredAgeMonths(): Int? {
        val country = selectedCountryCode ?: return null
        val docType = selectedDocumentType ?: return null
        return DiditSdk.sessionStepData?.poaDocumentsAllowed?.ageMonths(docType, country)
    }

    /**
     * For example, "Document is Password protected" lowercases to text containing "password", so
     * this returns true.
     */
    private fun isPdfPasswordError(message: String): Boolean {
        val lowerMessage = message.lowercase()
        return passwordErrorPatterns.any { lowerMessage.contains(it.lowercase()) }
    }

    /**
     * Does nothing when no session step data exists yet; otherwise the response is applied onto
     * the current data and stored back through DiditSdk.
     */
    private fun updateSessionFromResponse(nextStepResponse: NextStepResponse) {
        val currentData = DiditSdk.sessionStepData ?: return
        DiditSdk.updateSessionStepData(nextStepResponse.applyTo(currentData))
    }
}
