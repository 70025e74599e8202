/*
 * Sends session analytics events to the session events API as multipart POST requests, one
 * coroutine per event on a shared IO scope. The convenience methods build a details map and choose
 * an event type, component and step, then all of them pass through sendEvent. sendEvent reads the
 * session id, token and context from SDK globals, adds metadata, device info, fingerprint parts
 * and an optional image, and posts the request. Each call returns at once, and because each event
 * runs in its own launch on Dispatchers.IO, there is no ordering between events. Failures are
 * swallowed and only logged when SdkLogger is enabled.
 */
package me.didit.sdk.core.network

import android.util.Log
import com.google.gson.Gson
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.DeviceInfo
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.SessionEventType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * EventService - Sends event tracking data to the session events API
 */
object EventService {
    /**
     * SupervisorJob keeps one failed launch from cancelling its siblings, and the scope is never
     * cancelled, so it lives as long as the object.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = Gson()

    /**
     * One client is shared by all events, and a connect, read or write that stalls past 10 seconds
     * throws and ends in the catch block below.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    // MARK: - Core API

    fun sendEvent(
        eventType: SessionEventType,
        component: SessionEventComponent,
        step: SessionEventStep,
        details: Map<String, Any> = emptyMap(),
        file: ByteArray? = null
    ) {
        // The caller never waits or sees a result; everything below runs later on an IO thread.
        scope.launch {
            try {
                // If there is no session id, session token or application context yet, the event
                // is dropped silently without any log line.
                val sessionId = DiditSdk.sessionId ?: return@launch
                val sessionToken = ApiClient.sessionToken ?: return@launch
                val context = DiditSdk.applicationContext ?: return@launch
                // Falls back to the literal "UNKNOWN" when there is no step data or no current
                // step.
                val featureStep =
                    DiditSdk.sessionStepData?.currentStep?.value ?: "UNKNOWN"

                // sent_at is epoch milliseconds taken when the coroutine builds the body, not when
                // the caller invoked sendEvent.
                val multipart = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("event_type", eventType.value)
                    .addFormDataPart("component", component.value)
                    .addFormDataPart("feature_step", featureStep)
                    .addFormDataPart("step", step.value)
                    .addFormDataPart("sent_at", System.currentTimeMillis().toString())

                // Works on a copy so the caller's map is left unchanged, and caller keys named
                // integration_type or sdk_version are overwritten.
                val detailsWithMeta = details.toMutableMap().apply {
                    this["integration_type"] = "sdk-android"
                    this["sdk_version"] = "4.5.2"
                }
                multipart.addFormDataPart("details", gson.toJson(detailsWithMeta))
                multipart.addFormDataPart("device_info", DeviceInfo.current(context).toJson())
                // Fingerprint data goes into both the multipart body here and the request headers
                // below, and both steps need the same context.
                DeviceFingerprintTransport.addMultipartPayload(multipart, context)

                // The attachment is always named document.jpg with type image/jpeg, whatever
                // fileType the caller put in details.
                file?.let {
                    multipart.addFormDataPart(
                        "file", "document.jpg",
                        it.toRequestBody("image/jpeg".toMediaType())
                    )
                }

                val url = ApiConfig.url(ApiConfig.Endpoints.events(sessionId))
                val request = DeviceFingerprintTransport.addHeaders(
                    Request.Builder()
                        .url(url)
                        .post(multipart.build())
                        .addHeader("Session-Token", sessionToken),
                    context
                ).build()

                // Blocking execute is acceptable on the IO dispatcher, and use closes the
                // response. A non-2xx status is only logged, never retried or treated as an error.
                okHttpClient.newCall(request).execute().use { response ->
                    if (SdkLogger.isEnabled()) {
                        Log.d("DiditSDK", "[EventService] Event sent: ${eventType.value}/${step.value} (${response.code})")
                    }
                }
            } catch (e: Exception) {
                // Catches network, timeout and serialization failures alike, so none of them
                // propagate to the caller.
                if (SdkLogger.isEnabled()) {
                    Log.d("DiditSDK", "[EventService] Failed to send event: ${e.message}")
                }
            }
        }
    }

    fun cameraErrorLog(
        error: String,
        step: SessionEventStep,
        component: SessionEventComponent,
        errorDetails: Any? = null,
        additionalDetails: Map<String, Any> = emptyMap()
    ) {
        // Strings pass through unchanged, other values become Gson JSON or toString if
        // serialization throws, and null becomes "". Text over 600 characters is cut, so a
        // 1000-character error becomes 600 characters plus "...", 603 in total.
        fun errorDetailsToString(value: Any?): String {
            val text = value?.let {
                if (it is String) it else try { gson.toJson(it) } catch (_: Exception) { it.toString() }
            } ?: ""
            return if (text.length > 600) "${text.take(600)}..." else text
        }

        val details = mutableMapOf<String, Any>(
            "error" to error,
            "errorDetailsString" to errorDetailsToString(errorDetails)
        )
        // putAll runs after the base entries, so additionalDetails can replace "error" or
        // "errorDetailsString".
        details.putAll(additionalDetails)
        log(step, details, component)
    }

    // MARK: - Convenience Methods

    fun stepRendered(step: SessionEventStep) {
        // The component is fixed to PRIMARY_BUTTON whatever was rendered.
        sendEvent(SessionEventType.STEP_RENDERED, SessionEventComponent.PRIMARY_BUTTON, step)
    }

    fun buttonClicked(
        component: SessionEventComponent,
        step: SessionEventStep,
        buttonText: String,
        additionalDetails: Map<String, Any> = emptyMap()
    ) {
        val details = mutableMapOf<String, Any>(
            "button_type" to "button",
            "button_text" to buttonText
        )
        // Caller entries can override button_type and button_text because they are merged last.
        details.putAll(additionalDetails)
        sendEvent(SessionEventType.BUTTON_CLICKED, component, step, details)
    }
    
    fun formSubmitted(step: SessionEventStep, details: Map<String, Any> = emptyMap()) {
        sendEvent(SessionEventType.FORM_SUBMITTED, SessionEventComponent.PRIMARY_BUTTON, step, details)
    }

    fun log(
        step: SessionEventStep,
        details: Map<String, Any>,
        component: SessionEventComponent = SessionEventComponent.PRIMARY_BUTTON
    ) {
        sendEvent(SessionEventType.LOG, component, step, details)
    }
    
    fun attemptFailed(
        step: SessionEventStep,
        component: SessionEventComponent,
        error: String,
        additionalDetails: Map<String, Any> = emptyMap()
    ) {
        val details = mutableMapOf<String, Any>("error" to error)
        // An "error" key in additionalDetails replaces the error argument.
        details.putAll(additionalDetails)
        sendEvent(SessionEventType.ATTEMPT_FAILED, component, step, details)
    }
    
    // MARK: - Document Events
    
    fun documentCaptured(
        isFrontSide: Boolean,
        imageData: ByteArray,
        fileHash: String,
        videoSegmentsCount: Int = 0,
        fileType: String = "image/jpeg",
        step: SessionEventStep? = null,
        isSubmit: Boolean = false,
        additionalDetails: Map<String, Any> = emptyMap()
    ) {
        // An explicit step wins; otherwise isFrontSide picks the front or back capture step.
        val documentStep = step ?: if (isFrontSide) SessionEventStep.DOCUMENT_CAPTURE_FRONT else SessionEventStep.DOCUMENT_CAPTURE_BACK
        val details = mutableMapOf<String, Any>(
            "file_hash" to fileHash,
            "len_video_blobs" to videoSegmentsCount,
            "is_submit" to isSubmit,
            "file_type" to fileType
        )
        // Merged last, so additional keys can replace file_hash, is_submit or the other base
        // entries.
        details.putAll(additionalDetails)
        sendEvent(
            eventType = SessionEventType.FILE_UPLOADED,
            component = SessionEventComponent.DOCUMENT_CAMERA,
            step = documentStep,
            details = details,
            file = imageData
        )
    }

    fun documentUploaded(
        isFrontSide: Boolean,
        imageData: ByteArray,
        fileHash: String,
        fileType: String = "image/jpeg"
    ) {
        val step = if (isFrontSide) SessionEventStep.DOCUMENT_UPLOAD_FRONT else SessionEventStep.DOCUMENT_UPLOAD_BACK
        sendEvent(
            eventType = SessionEventType.FILE_UPLOADED,
            component = SessionEventComponent.DOCUMENT_UPLOAD_INPUT,
            step = step,
            details = mapOf("file_hash" to fileHash, "is_submit" to false, "file_type" to fileType),
            file = imageData
        )
    }

    // MARK: - POA Events
    
    fun poaUploaded(fileData: ByteArray?, fileHash: String, fileType: String) {
        // For application/pdf the event carries only metadata with no attachment; any other type
        // is attached under the fixed JPEG name and type.
        sendEvent(
            eventType = SessionEventType.FILE_UPLOADED,
            component = SessionEventComponent.POA_UPLOAD_INPUT,
            step = SessionEventStep.POA_UPLOAD_DOCUMENT,
            details = mapOf("file_hash" to fileHash, "is_submit" to false, "file_type" to fileType),
            file = if (fileType == "application/pdf") null else fileData
        )
    }
    
    // MARK: - Questionnaire Events
    
    fun questionnaireSubmitted(
        questionnaireId: String,
        isError: Boolean,
        errorMessage: String? = null
    ) {
        val details = mutableMapOf<String, Any>(
            "questionnaire_id" to questionnaireId,
            "is_error" to isError
        )
        // error_message is added only when non-null, so a successful submission has just the id
        // and is_error.
        errorMessage?.let { details["error_message"] = it }
        // Reported as a FORM_SUBMITTED event on the QUESTIONNAIRE_VIEW step with the
        // PRIMARY_BUTTON component.
        formSubmitted(SessionEventStep.QUESTIONNAIRE_VIEW, details)
    }
    
    // MARK: - File Hashing
    
    fun sha256Hash(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(data)
        // Each byte becomes two lowercase hex digits, with negative bytes formatted unsigned, so
        // the 32-byte SHA-256 digest yields a 64-character string.
        return hashBytes.joinToString("") { "%02x".format(it) }
    }
}
