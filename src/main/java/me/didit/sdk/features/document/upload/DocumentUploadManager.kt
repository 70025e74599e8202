/*
 * Sends a captured or picked identity document to the backend OCR endpoint as one multipart POST
 * and turns the outcome into observable state. Both public upload entry points store their
 * arguments in lastUploadParams and then call performUpload, which builds the form, runs the
 * blocking call on the IO dispatcher and sets uploadStatus. retry and retryWithPassword replay
 * those stored arguments. Client errors go through handleErrorResponse, which can raise the
 * needsPassword flag instead of showing an error. Server errors, empty or invalid bodies and
 * exceptions go through recoverAfterAmbiguousFailure, which re-reads the session's current step
 * and derives the status from it, while reset clears the stored arguments and all three flows.
 */
package me.didit.sdk.features.document.upload

import android.content.Context
import android.graphics.Bitmap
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
import me.didit.sdk.core.nfc.NfcStepRegistry
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.core.utils.ErrorMapping
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.SessionCurrentStep
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Manager for handling document upload to the backend.
 */
internal class DocumentUploadManager(
    private val context: Context
) {
    
    /**
     * The upload outcome the UI observes. Each path shown in performUpload ends by writing a final
     * value here: Error, NeedBack, Success, Advanced or DocumentNotAllowedError, or Idle in the
     * PDF password case.
     */
    private val _uploadStatus = MutableStateFlow<UploadStatusState>(UploadStatusState.Idle)
    val uploadStatus: StateFlow<UploadStatusState> = _uploadStatus.asStateFlow()

    /** Password-protected PDF state */
    private val _needsPassword = MutableStateFlow(false)
    /**
     * Set true only by handleErrorResponse when a PDF password error is detected.
     * resetPasswordState, reset and retryWithPassword clear it.
     */
    val needsPassword: StateFlow<Boolean> = _needsPassword.asStateFlow()

    /**
     * Tells a wrong password apart from a first prompt. It is set to whether a password was sent
     * with the failing PDF upload, so a first attempt without a password leaves it false and a
     * failed retryWithPassword sets it true.
     */
    private val _isIncorrectPassword = MutableStateFlow(false)
    val isIncorrectPassword: StateFlow<Boolean> = _isIncorrectPassword.asStateFlow()

    /**
     * Matched as case-insensitive substrings of the server error text, so a message such as "File
     * is encrypted" counts. These patterns are consulted only for application/pdf uploads.
     */
    private val passwordErrorPatterns = listOf("encrypted", "password", "pdf_password_required", "decrypted")
    /**
     * Matched as case-insensitive substrings anywhere in the error message, so a code embedded in
     * a longer sentence still matches.
     */
    private val documentNotAllowedPatterns = listOf(
        "DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION",
        "POA_DOCUMENT_NOT_SUPPORTED",
        "POA_DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION"
    )

    /** The last upload request parameters, stored for retry */
    private var lastUploadParams: UploadParams? = null
    
    /**
     * A snapshot of one upload's arguments that retry can replay. The data class copy() is
     * shallow, so copies share the same byte arrays and segment list rather than duplicating them.
     */
    private data class UploadParams(
        val data: ByteArray,
        val mimeType: String,
        val documentType: DocumentType,
        val countryCode: String,
        val captureMethod: ImageCaptureMethod,
        val isBack: Boolean,
        val password: String?,
        val frontImageData: ByteArray?,
        val videoSegments: List<ByteArray>? = null,
        val sandboxSample: String? = null
    )
    
    /**
     * A client dedicated to this manager. Read and write timeouts allow 120 s because one request
     * can carry a full document, a front-camera image and several video segments.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)  // Longer timeout for uploads
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()
    
    private val gson = Gson()
    
    /**
     * Clears only the two password flags. uploadStatus and the stored parameters stay as they are.
     */
    fun resetPasswordState() {
        _needsPassword.value = false
        _isIncorrectPassword.value = false
    }

    /**
     * Upload a document image using byte array with explicit mime type.
     * @param data The image or PDF data as bytes
     * @param mimeType The MIME type (e.g., "image/jpeg", "image/png", "application/pdf")
     * @param documentType Document type
     * @param countryCode Country code
     * @param captureMethod How the image was captured
     * @param isBack Whether uploading back side
     * @param password Password for protected PDFs (optional)
     * @param sandboxSample Sandbox sample identifier (optional)
     */
    suspend fun uploadDocument(
        data: ByteArray,
        mimeType: String,
        documentType: DocumentType,
        countryCode: String,
        captureMethod: ImageCaptureMethod,
        isBack: Boolean = false,
        password: String? = null,
        sandboxSample: String? = null
    ) {
        // Store params for retry
        lastUploadParams = UploadParams(
            data = data,
            mimeType = mimeType,
            documentType = documentType,
            countryCode = countryCode,
            captureMethod = captureMethod,
            isBack = isBack,
            password = password,
            frontImageData = null,
            sandboxSample = sandboxSample
        )

        // The byte-array path never sends a front-camera image or video segments, but it is the
        // only path that can carry a password or sandbox sample.
        performUpload(data, mimeType, documentType, countryCode, captureMethod, isBack, password, null, sandboxSample = sandboxSample)
    }

    /**
     * Upload a document image with video segments and front camera image.
     * Prepares the image based on document type.
     */
    suspend fun uploadDocument(
        image: Bitmap,
        documentType: DocumentType,
        countryCode: String,
        captureMethod: ImageCaptureMethod,
        isBack: Boolean = false,
        frontImage: Bitmap? = null,
        videoSegments: List<ByteArray>? = null
    ) {
        // Prepare image based on document type
        val imageData = ImageProcessor.prepareForUpload(image, documentType)
        // On a null result the method returns before lastUploadParams is written, so a later
        // retry() replays whatever upload was stored before this call.
        if (imageData == null) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[DocumentUploadManager] Failed to prepare image for upload")
            }
            _uploadStatus.value = UploadStatusState.Error(
                context.getString(R.string.upload_error_processing_image)
            )
            return
        }

        // The prepared bytes are always labelled JPEG here, which also selects the "image.jpg"
        // file name in performUpload.
        val mimeType = "image/jpeg"

        // Compress front image if provided
        val frontImageData = frontImage?.let {
            // Compressed once, before being stored, so a retry resends the same front bytes
            // without compressing them again.
            ImageProcessor.compressForFileUpload(it)
        }

        // Store params for retry
        lastUploadParams = UploadParams(
            data = imageData,
            mimeType = mimeType,
            documentType = documentType,
            countryCode = countryCode,
            captureMethod = captureMethod,
            isBack = isBack,
            password = null,
            frontImageData = frontImageData,
            videoSegments = videoSegments
        )

        performUpload(imageData, mimeType, documentType, countryCode, captureMethod, isBack, null, frontImageData, videoSegments)
    }

    /**
     * Runs on Dispatchers.IO because OkHttp's execute() blocks the calling thread. Callers suspend
     * until a status has been set.
     */
    private suspend fun performUpload(
        data: ByteArray,
        mimeType: String,
        documentType: DocumentType,
        countryCode: String,
        captureMethod: ImageCaptureMethod,
        isBack: Boolean,
        password: String?,
        frontImageData: ByteArray?,
        videoSegments: List<ByteArray>? = null,
        sandboxSample: String? = null
    ) = withContext(Dispatchers.IO) {
        // Once the token check passes, this value is replaced by Processing almost at once, so
        // observers may only ever see Processing.
        _uploadStatus.value = UploadStatusState.Uploading
        
        // The token is read on each attempt, so a retry picks up a token that was set after an
        // earlier failure.
        val sessionToken = ApiClient.sessionToken
        if (sessionToken == null) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[DocumentUploadManager] No session token available")
            }
            _uploadStatus.value = UploadStatusState.Error(
                context.getString(R.string.upload_error_no_session)
            )
            // This early exit skips step recovery and sends no attempt_failed event.
            return@withContext
        }
        
        try {
            _uploadStatus.value = UploadStatusState.Processing
            
            // Determine file name based on mime type
            val fileName = when (mimeType) {
                "application/pdf" -> "document.pdf"
                "image/png" -> "image.png"
                "image/webp" -> "image.webp"
                "image/tiff" -> "image.tiff"
                else -> "image.jpg"
            }
            
            // Text parts describing the upload. is_photo_auto_captured is always "false" on this
            // path, whatever captureMethod is.
            val requestBodyBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("document_type", documentType.code)
                .addFormDataPart("country", countryCode)
                .addFormDataPart("capture_method", captureMethod.value)
                .addFormDataPart("is_photo_auto_captured", "false")
                .addFormDataPart("image_mimetype", mimeType)
                .addFormDataPart(
                    "has_device_nfc_support",
                    NfcStepRegistry.hasDeviceNfcSupport(context).toString()
                )
                .addFormDataPart("locale", DiditSdk.languageCode)

            // Add password if provided
            if (password != null) {
                requestBodyBuilder.addFormDataPart("image_password", password)
            }

            // Add sandbox sample if provided
            if (sandboxSample != null) {
                requestBodyBuilder.addFormDataPart("sandbox_sample", sandboxSample)
            }

            // Add main image/document
            requestBodyBuilder.addFormDataPart(
                "image",
                fileName,
                data.toRequestBody(mimeType.toMediaType())
            )
            
            // Add front camera image if provided
            if (frontImageData != null) {
                // The front-camera part is always labelled JPEG with a fixed file name, whichever
                // mime type the main image has.
                requestBodyBuilder.addFormDataPart(
                    "image_front_camera",
                    "front_image.jpg",
                    frontImageData.toRequestBody("image/jpeg".toMediaType())
                )
            }

            // Add video segments if provided
            videoSegments?.forEachIndexed { index, segmentData ->
                requestBodyBuilder.addFormDataPart(
                    "video_$index",
                    "${index}_document.mp4",
                    segmentData.toRequestBody("video/mp4".toMediaType())
                )
            }

            // Add device fingerprint data
            DeviceFingerprintTransport.addMultipartPayload(
                requestBodyBuilder,
                context
            )

            // Video parts are named by their position. For example, the first segment becomes
            // field "video_0" with file name "0_document.mp4".
            val requestBody = requestBodyBuilder.build()

            val url = ApiConfig.url("/v1/kyc/ocr/")
            // addHeaders receives the builder that already carries Session-Token, so the token and
            // the fingerprint headers end up on the same request.
            val request = DeviceFingerprintTransport.addHeaders(
                Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Session-Token", sessionToken),
                context
            ).build()

            if (SdkLogger.isEnabled()) {
                Log.d("DiditSDK", "[DocumentUploadManager] Uploading document to $url")
            }
            
            // A connection failure or timeout throws here and lands in the catch block, which also
            // goes through step recovery.
            val response = okHttpClient.newCall(request).execute()
            // The body is read once as a string and reused either for error parsing or for JSON
            // decoding below.
            val responseBody = response.body?.string()
            
            if (!response.isSuccessful) {
                // A 5xx is treated as ambiguous, because the server may still have taken the
                // document. The current step is therefore re-read instead of showing a mapped
                // error; for example, a 502 passes the reason "document_upload_http_502".
                if (response.code >= 500) {
                    recoverAfterAmbiguousFailure(
                        "document_upload_http_${response.code}",
                        isBack,
                        responseBody ?: "HTTP ${response.code}"
                    )
                    return@withContext
                }
                // Only non-2xx codes below 500 reach here, so handleErrorResponse never sees a
                // 5xx.
                handleErrorResponse(
                    statusCode = response.code,
                    responseBody = responseBody,
                    mimeType = mimeType,
                    password = password,
                    documentType = documentType,
                    countryCode = countryCode,
                    isBack = isBack,
                    captureMethod = captureMethod
                )
                return@withContext
            }
            
            // A successful status with no body is also ambiguous, so the step is re-read rather
            // than assumed.
            if (responseBody == null) {
                if (SdkLogger.isEnabled()) {
                    Log.e("DiditSDK", "[DocumentUploadManager] Empty response body")
                }
                recoverAfterAmbiguousFailure(
                    "document_upload_empty_response",
                    isBack,
                    context.getString(R.string.upload_error_invalid_response)
                )
                return@withContext
            }
            
            // A malformed body makes Gson throw here, and the catch block handles it.
            val nextStepResponse = gson.fromJson(responseBody, NextStepResponse::class.java)
            
            // A 2xx response whose valid flag is false is not taken as a plain error; it goes
            // through step recovery like a 5xx.
            if (nextStepResponse.valid) {
                // Update session data from response
                updateSessionFromResponse(nextStepResponse)

                // nextStep alone picks between NeedBack, a wrong-side error and Success. Any value
                // other than OCR_BACK ends in Success.
                val nextStep = nextStepResponse.nextStepEnum
                if (SdkLogger.isEnabled()) {
                    Log.i("DiditSDK", "[DocumentUploadManager] Upload successful, next step: $nextStep")
                }

                // Handle multi-side document (front → back)
                if (nextStep == SessionCurrentStep.OCR_BACK && !isBack) {
                    // Transition to back side
                    _uploadStatus.value = UploadStatusState.NeedBack
                    // lastUploadParams still describes the front here, so calling retry() after
                    // NeedBack would resend the front side.
                    return@withContext
                }

                // Back side was uploaded but the backend still expects the back side
                if (nextStep == SessionCurrentStep.OCR_BACK && isBack) {
                    // The back side was sent, yet the backend still wants OCR_BACK. This is
                    // reported as a retryable error rather than as NeedBack, so the flow does not
                    // loop back to the back-side prompt.
                    _uploadStatus.value = UploadStatusState.Error(
                        context.getString(R.string.upload_wrong_side_detected),
                        isRetryable = true
                    )
                    return@withContext
                }

                // Otherwise report success
                _uploadStatus.value = UploadStatusState.Success(response = nextStepResponse)
            } else {
                if (SdkLogger.isEnabled()) {
                    Log.e("DiditSDK", "[DocumentUploadManager] Response invalid")
                }
                recoverAfterAmbiguousFailure(
                    "document_upload_invalid_response",
                    isBack,
                    context.getString(R.string.upload_error_validation_failed)
                )
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[DocumentUploadManager] Upload failed: ${e.message}")
            }
            // Unlike the 5xx, empty and invalid branches, the exception path also sends an
            // attempt_failed event after recovery has set the status.
            val errorMsg = context.getString(R.string.upload_error_unknown)
            recoverAfterAmbiguousFailure("document_upload_exception", isBack, errorMsg)
            val eventStep = if (isBack) SessionEventStep.DOCUMENT_UPLOAD_BACK else SessionEventStep.DOCUMENT_UPLOAD_FRONT
            // CAMERA_SCAN maps to DOCUMENT_CAMERA, and every other capture method maps to
            // DOCUMENT_UPLOAD_INPUT. handleErrorResponse uses the same mapping.
            val eventComponent = if (captureMethod == ImageCaptureMethod.CAMERA_SCAN) SessionEventComponent.DOCUMENT_CAMERA else SessionEventComponent.DOCUMENT_UPLOAD_INPUT
            EventService.attemptFailed(eventStep, eventComponent, e.message ?: "Unknown error")
        }
    }

    /**
     * Parsing only sets flags and a message, and the when block below makes the decision. A body
     * that cannot be parsed therefore still falls through to the status-code branches.
     */
    private fun handleErrorResponse(
        statusCode: Int,
        responseBody: String?,
        mimeType: String,
        password: String?,
        documentType: DocumentType,
        countryCode: String,
        isBack: Boolean,
        captureMethod: ImageCaptureMethod
    ) {
        if (SdkLogger.isEnabled()) {
            Log.e("DiditSDK", "[DocumentUploadManager] Upload failed with status: $statusCode")
        }

        var isPasswordRelatedError = false
        var isDocumentNotSupported = false
        // The default message stays if the body is null, is not JSON, or lacks all three keys.
        var errorMessage = context.getString(R.string.upload_error_unknown)

        if (responseBody != null) {
            try {
                // asJsonObject throws for an array or primitive body, and asString throws for a
                // non-string field value. Both are caught below, leaving both flags false and the
                // default message in place.
                val errorJson = JsonParser.parseString(responseBody).asJsonObject
                // The keys are tried in the order detail, message, error. For example,
                // {"message":"Invalid country"} yields "Invalid country".
                errorMessage = errorJson.get("detail")?.asString
                    ?: errorJson.get("message")?.asString
                    ?: errorJson.get("error")?.asString
                    ?: context.getString(R.string.upload_error_unknown)

                // Check for PDF password error
                if (mimeType == "application/pdf" && isPdfPasswordError(errorMessage)) {
                    isPasswordRelatedError = true
                    if (SdkLogger.isEnabled()) {
                        Log.i("DiditSDK", "[DocumentUploadManager] Detected PDF password error")
                    }
                    _isIncorrectPassword.value = (password != null)
                }

                // Check for document not allowed
                if (isDocumentNotAllowedError(errorMessage)) {
                    isDocumentNotSupported = true
                    if (SdkLogger.isEnabled()) {
                        Log.i("DiditSDK", "[DocumentUploadManager] Detected document not allowed error")
                    }
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled()) {
                    Log.d("DiditSDK", "[DocumentUploadManager] Failed to parse error response: ${e.message}")
                }
            }
        }

        val eventStep = if (isBack) SessionEventStep.DOCUMENT_UPLOAD_BACK else SessionEventStep.DOCUMENT_UPLOAD_FRONT
        val eventComponent = if (captureMethod == ImageCaptureMethod.CAMERA_SCAN) SessionEventComponent.DOCUMENT_CAMERA else SessionEventComponent.DOCUMENT_UPLOAD_INPUT

        // Priority order:
        // 1. Password-required PDF error -> password sheet
        // 2. Document not allowed -> document not supported
        // 3. Bad request -> mapped error message
        // 4. Authentication -> unauthorized message
        // 5. Any other failure -> mapped error message
        when {
            // A password error wins even if the message also matched a not-allowed pattern. The
            // status returns to Idle, so isShowingStatusSheet reports false while the password
            // prompt is up.
            isPasswordRelatedError -> {
                _uploadStatus.value = UploadStatusState.Idle
                _needsPassword.value = true
                // No attempt_failed event for password errors
            }
            isDocumentNotSupported -> {
                // If alpha3ToAlpha2 returns null, the original code is used unchanged. If no
                // country name is found, that code fills the message as well.
                val alpha2Code = CountryUtils.alpha3ToAlpha2(countryCode) ?: countryCode
                val countryName = CountryUtils.getCountryName(alpha2Code)
                val message = context.getString(R.string.error_document_not_supported, documentType.displayName, countryName ?: alpha2Code)
                _uploadStatus.value = UploadStatusState.DocumentNotAllowedError(
                    message = message,
                    documentType = documentType.displayName,
                    countryCode = alpha2Code
                )
                EventService.attemptFailed(eventStep, eventComponent, errorMessage)
            }
            // For 400 and the final else, the raw server text is passed through ErrorMapping. For
            // 401 and 403 the user sees a fixed message, but the raw text still goes into the
            // event. Codes such as 404 or 422 land in the else branch.
            statusCode == 400 -> {
                val userMessage = ErrorMapping.getErrorMessage(context, errorMessage)
                _uploadStatus.value = UploadStatusState.Error(userMessage)
                EventService.attemptFailed(eventStep, eventComponent, errorMessage)
            }
            statusCode == 401 || statusCode == 403 -> {
                _uploadStatus.value = UploadStatusState.Error(
                    context.getString(R.string.upload_error_unauthorized)
                )
                EventService.attemptFailed(eventStep, eventComponent, errorMessage)
            }
            else -> {
                val userMessage = ErrorMapping.getErrorMessage(context, errorMessage)
                _uploadStatus.value = UploadStatusState.Error(userMessage)
                EventService.attemptFailed(eventStep, eventComponent, errorMessage)
            }
        }
    }

    /**
     * Both sides are lowercased, so "PDF_PASSWORD_REQUIRED" and "Password incorrect" both match.
     */
    private fun isPdfPasswordError(message: String): Boolean {
        val lowercased = message.lowercase()
        return passwordErrorPatterns.any { lowercased.contains(it.lowercase()) }
    }

    /**
     * Both sides are uppercased on every comparison, so a lowercase code in the message still
     * matches.
     */
    private fun isDocumentNotAllowedError(message: String): Boolean {
        return documentNotAllowedPatterns.any {
            message.uppercase().contains(it.uppercase())
        }
    }

    /**
     * Refresh the current step after an unclear failure and set the status from it.
     */
    private suspend fun recoverAfterAmbiguousFailure(
        reason: String,
        isBack: Boolean,
        message: String
    ) {
        // Suspends until StepRecovery returns step data. Only its currentStep is used to derive
        // the status.
        val stepData = StepRecovery.refreshCurrentStepUntilSuccess(reason)
        val currentStep = stepData.currentStep
        // The step the backend would still be on if this upload did not take effect.
        val ocrStep = if (isBack) SessionCurrentStep.OCR_BACK else SessionCurrentStep.OCR

        // Example: a front upload that hit a 503 and now reads OCR shows Error(message). Reading
        // OCR_BACK means the front was accepted, so the result is NeedBack, and any other step
        // gives Advanced. For a back upload, OCR_BACK gives Error, while OCR gives Advanced(OCR).
        _uploadStatus.value = when {
            currentStep == ocrStep -> UploadStatusState.Error(message)
            !isBack && currentStep == SessionCurrentStep.OCR_BACK -> UploadStatusState.NeedBack
            else -> UploadStatusState.Advanced(currentStep)
        }
    }

    /**
     * Update the session data with values from the NextStepResponse.
     */
    private fun updateSessionFromResponse(response: NextStepResponse) {
        // Without existing session data the response is not applied, but the caller still goes on
        // to set NeedBack, the wrong-side error or Success.
        val currentData = DiditSdk.sessionStepData ?: return
        val updatedData = response.applyTo(currentData)
        DiditSdk.updateSessionStepData(updatedData)
    }
    
    /**
     * Check if the status sheet is showing (any non-idle state).
     */
    fun isShowingStatusSheet(): Boolean = _uploadStatus.value != UploadStatusState.Idle
    
    /**
     * Reset the upload status to idle.
     */
    fun reset() {
        _uploadStatus.value = UploadStatusState.Idle
        // With the stored arguments dropped, a later retry() only sets Idle.
        lastUploadParams = null
        _needsPassword.value = false
        _isIncorrectPassword.value = false
    }

    /**
     * Retry the last upload.
     */
    suspend fun retry() {
        val params = lastUploadParams
        // With nothing stored, retry sets Idle and returns instead of failing.
        if (params == null) {
            _uploadStatus.value = UploadStatusState.Idle
            return
        }
        performUpload(
            params.data,
            params.mimeType,
            params.documentType,
            params.countryCode,
            params.captureMethod,
            params.isBack,
            params.password,
            params.frontImageData,
            params.videoSegments,
            params.sandboxSample
        )
    }

    /**
     * Retry with a new password.
     */
    suspend fun retryWithPassword(password: String) {
        val params = lastUploadParams
        if (params == null) {
            _uploadStatus.value = UploadStatusState.Idle
            return
        }
        // The new password is stored so that later retry() calls reuse it. Both flags are cleared
        // before the request, so a second failure can set them again.
        lastUploadParams = params.copy(password = password)
        _needsPassword.value = false
        _isIncorrectPassword.value = false
        performUpload(
            params.data,
            params.mimeType,
            params.documentType,
            params.countryCode,
            params.captureMethod,
            params.isBack,
            password,
            params.frontImageData,
            params.videoSegments,
            params.sandboxSample
        )
    }
}
