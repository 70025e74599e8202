/*
 * Sends one document as a multipart POST carrying the session token, locale and device fingerprint
 * data, then reads the reply as a next-step response. A valid reply records the uploaded keys and,
 * once the step is no longer Document AI, updates the stored session data and passes the new step
 * to onComplete. A rejected reply becomes a localized retry message. HTTP errors, empty bodies,
 * rejections without details and exceptions all go through a recovery path that refreshes the
 * current step instead.
 */
package me.didit.sdk.features.documentai

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.DocumentAiRejection
import me.didit.sdk.models.session.SessionCurrentStep
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads Document AI documents and advances the session step based on the response.
 */
class DocumentAiUploadManager(private val context: Context) {
    /**
     * Set at the start of an upload and cleared as soon as the response arrives or the call
     * throws, so it is already false while parsing and recovery run.
     */
    private val _isUploading = MutableStateFlow(false)
    val isUploading: StateFlow<Boolean> = _isUploading.asStateFlow()

    /**
     * Replaced by the server's list whenever one is sent, otherwise grown by one key per valid
     * upload.
     */
    private val _completedKeys = MutableStateFlow<Set<String>>(emptySet())
    val completedKeys: StateFlow<Set<String>> = _completedKeys.asStateFlow()

    /**
     * Null means nothing to show. It is set on a rejection, on a missing session token, or when
     * recovery still lands on Document AI.
     */
    private val _rejectionMessage = MutableStateFlow<String?>(null)
    val rejectionMessage: StateFlow<String?> = _rejectionMessage.asStateFlow()

    /**
     * Invoked from inside the IO context, so it runs off the main thread, whether it is reached
     * from a valid response or from recovery.
     */
    var onComplete: ((SessionCurrentStep) -> Unit)? = null

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    suspend fun uploadDocument(documentKey: String, data: ByteArray, mimeType: String) {
        withContext(Dispatchers.IO) {
            _isUploading.value = true
            val sessionToken = ApiClient.sessionToken
            // Without a token nothing is sent and no recovery runs; only the no-session message is
            // shown.
            if (sessionToken == null) {
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[DocumentAiUploadManager] No session token available")
                _isUploading.value = false
                _rejectionMessage.value = context.getString(R.string.upload_error_no_session)
                return@withContext
            }

            try {
                val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("document_key", documentKey)
                    .addFormDataPart("locale", DiditSdk.languageCode)
                    .addFormDataPart(
                        "document",
                        "document.${fileExtension(mimeType)}",
                        data.toRequestBody(mimeType.toMediaType())
                    )
                // Fingerprint fields must be added before build() below, or they would be missing
                // from the posted body.
                DeviceFingerprintTransport.addMultipartPayload(requestBody, context)
                val request = DeviceFingerprintTransport.addHeaders(
                    Request.Builder()
                        .url(ApiConfig.url("/v3/document-ai/documents/"))
                        .post(requestBody.build())
                        .addHeader("Session-Token", sessionToken),
                    context
                ).build()

                if (SdkLogger.isEnabled) Log.d("DiditSDK", "[DocumentAiUploadManager] Uploading document to ${ApiConfig.url("/v3/document-ai/documents/")}")
                val response = okHttpClient.newCall(request).execute()
                val responseBody = response.body?.string()
                _isUploading.value = false

                // A non-success status or a missing body leaves it unknown whether the document
                // was stored, so the step is refreshed rather than the upload repeated.
                if (!response.isSuccessful || responseBody == null) {
                    recoverAfterAmbiguousFailure()
                    return@withContext
                }

                val nextStep = gson.fromJson(responseBody, NextStepResponse::class.java)
                // The server's key list is applied before the validity check, so it is updated
                // even when this document is rejected.
                nextStep.uploadedDocumentKeys?.let { _completedKeys.value = it.toSet() }
                if (!nextStep.valid) {
                    // A reply marked invalid but without rejection details is handled like a
                    // transport failure.
                    val rejection = nextStep.rejection ?: run {
                        recoverAfterAmbiguousFailure()
                        return@withContext
                    }
                    _rejectionMessage.value = buildRejectionMessage(rejection)
                    return@withContext
                }

                // Example: with keys {"a"} and an upload of "b" whose reply has no key list, the
                // set becomes {"a","b"}.
                if (nextStep.uploadedDocumentKeys == null) {
                    _completedKeys.value = _completedKeys.value + documentKey
                }
                _rejectionMessage.value = null
                val resolvedNext = nextStep.nextStepEnum
                // Staying on DOCUMENT_AI means more documents are expected, so session data and
                // onComplete are left untouched.
                if (resolvedNext != SessionCurrentStep.DOCUMENT_AI) {
                    updateSessionFromResponse(nextStep)
                    onComplete?.invoke(resolvedNext)
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[DocumentAiUploadManager] Upload failed: ${e.message}")
                _isUploading.value = false
                recoverAfterAmbiguousFailure()
            }
        }
    }

    /**
     * Unlisted types fall back to "jpg". For example, "image/heic" is named document.jpg while the
     * part keeps its own media type.
     */
    private fun fileExtension(mimeType: String): String = when (mimeType) {
        "image/jpeg" -> "jpg"
        "image/png" -> "png"
        "image/webp" -> "webp"
        "image/tiff" -> "tiff"
        "application/pdf" -> "pdf"
        else -> "jpg"
    }

    private fun buildRejectionMessage(rejection: DocumentAiRejection): String {
        // Only the first reason picks the text. An empty list gives the generic message.
        val base = when (rejection.reasons.firstOrNull()) {
            "DOCUMENT_AI_MISSING_REQUIRED_FIELDS" -> context.getString(
                R.string.document_ai_retry_missing_fields,
                rejection.missingFields.joinToString(", ")
            )
            "DOCUMENT_AI_UNREADABLE_DOCUMENT" -> context.getString(R.string.document_ai_retry_unreadable)
            "DOCUMENT_AI_UNSUPPORTED_FILE" -> context.getString(R.string.document_ai_retry_unsupported_file)
            else -> context.getString(R.string.document_ai_retry_generic)
        }
        // A retriesLeft of 1 uses the singular string and 2 or more the plural one. A value of 0
        // or below returns the base text alone.
        return if (rejection.retriesLeft > 0) {
            val attempts = if (rejection.retriesLeft == 1) {
                context.getString(R.string.document_ai_retry_attempt_left, rejection.retriesLeft)
            } else {
                context.getString(R.string.document_ai_retry_attempts_left, rejection.retriesLeft)
            }
            "$base $attempts"
        } else base
    }

    private suspend fun recoverAfterAmbiguousFailure() {
        // Clears any earlier rejection so it is not shown while the step is refreshed.
        _rejectionMessage.value = null
        val refreshed = StepRecovery.refreshCurrentStepUntilSuccess("document_ai_upload")
        val retryStep = refreshed.currentStep
        if (retryStep != SessionCurrentStep.DOCUMENT_AI) {
            onComplete?.invoke(retryStep)
            return
        }
        _rejectionMessage.value = context.getString(R.string.document_ai_upload_error)
    }

    private fun updateSessionFromResponse(response: NextStepResponse) {
        // With no stored step data the update is skipped, but onComplete is still invoked by the
        // caller.
        val current = DiditSdk.sessionStepData ?: return
        DiditSdk.updateSessionStepData(response.applyTo(current))
    }

    fun clearRejection() {
        _rejectionMessage.value = null
    }

    /**
     * Returns all three flows to their initial values. onComplete is kept.
     */
    fun reset() {
        _isUploading.value = false
        _completedKeys.value = emptySet()
        _rejectionMessage.value = null
    }
}
