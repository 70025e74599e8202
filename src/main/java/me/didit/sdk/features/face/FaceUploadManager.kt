/*
 * Uploads a captured face photo and any recorded video segments to the face analyze endpoint, and
 * reports progress through a StateFlow of FaceUploadState. uploadFace saves its arguments for
 * retry and moves the state from Uploading to Processing and then to Success or Error. HTTP
 * failures go to handleErrorResponse. Other failures go to setErrorState, which refreshes the
 * session step to decide whether the user can retry on the face step or should move on. On success
 * the response is merged into DiditSdk's session step data. reset clears both the state and the
 * saved arguments.
 */
package me.didit.sdk.features.face

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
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
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Failure token → `resubmit_reason_*` string resource id mapping. */
private val FACE_FEEDBACK_STRINGS = mapOf(
    "LOW_FACE_LUMINANCE"        to R.string.resubmit_reason_low_face_luminance,
    "HIGH_FACE_LUMINANCE"       to R.string.resubmit_reason_high_face_luminance,
    "LOW_FACE_QUALITY"          to R.string.resubmit_reason_low_face_quality,
    "HIGH_FACE_OCCLUSION"       to R.string.resubmit_reason_high_face_occlusion,
    "NO_FACE_DETECTED"          to R.string.resubmit_reason_no_face_detected,
    "LOW_LIVENESS_SCORE"        to R.string.resubmit_reason_low_liveness_score,
    "MULTIPLE_FACES_DETECTED"   to R.string.resubmit_reason_multiple_faces_detected,
    "AGE_NOT_DETECTED"          to R.string.resubmit_reason_age_not_detected,
    "LOW_FACE_MATCH_SIMILARITY" to R.string.resubmit_reason_low_face_match_similarity,
)

internal class FaceUploadManager(private val context: Context) {

    // Arguments of the last uploadFace call, kept so that retry can resend the same bitmap,
    // segment paths and flag.
    data class UploadParams(
        val image: Bitmap,
        val videoSegmentPaths: List<String>,
        val isAuto: Boolean
    )

    private val _state = MutableStateFlow<FaceUploadState>(FaceUploadState.Idle)
    val state: StateFlow<FaceUploadState> = _state.asStateFlow()

    // Set at the start of every uploadFace call, before any check, so even a compression failure
    // can be retried. It is cleared only by reset, and retry does nothing while it is null.
    private var lastUploadParams: UploadParams? = null

    // A call that passes these timeouts throws inside uploadFace and ends in its catch block.
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    // True for every state other than Idle, Success included.
    fun isShowingStatusSheet(): Boolean = _state.value != FaceUploadState.Idle

    fun reset() {
        _state.value = FaceUploadState.Idle
        lastUploadParams = null
    }

    // Segment paths are read from disk again on each retry, so files deleted since the first
    // attempt are left out of the request.
    suspend fun retry() {
        lastUploadParams?.let {
            uploadFace(it.image, it.videoSegmentPaths, it.isAuto)
        }
    }

    suspend fun uploadFace(
        image: Bitmap,
        videoSegmentPaths: List<String> = emptyList(),
        isAuto: Boolean = false
    ) {
        lastUploadParams = UploadParams(image, videoSegmentPaths, isAuto)
        // The blocking execute() call and the file reads run on the IO dispatcher, and the caller
        // stays suspended until the state is final.
        withContext(Dispatchers.IO) {
            _state.value = FaceUploadState.Uploading

            try {
                // Compress image
                val imageData = ImageProcessor.compress(image, 300)
                // A null result means compression failed; the request is never built and the state
                // never reaches Processing.
                if (imageData == null) {
                    if (SdkLogger.isEnabled()) {
                        Log.e("DiditSDK", "[FaceUploadManager] Failed to compress face image")
                    }
                    setErrorState(context.getString(R.string.face_upload_error))
                    return@withContext
                }

                // Get session token
                val sessionToken = ApiClient.sessionToken
                // The token is read once and sent as the Session-Token header.
                if (sessionToken == null) {
                    if (SdkLogger.isEnabled()) {
                        Log.e("DiditSDK", "[FaceUploadManager] No session token")
                    }
                    setErrorState(context.getString(R.string.upload_error_no_session))
                    return@withContext
                }

                // Processing covers building the request body as well as the wait for the network.
                _state.value = FaceUploadState.Processing

                val multipartBuilder = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("is_photo_auto_captured", if (isAuto) "true" else "false")
                    .addFormDataPart("locale", DiditSdk.languageCode)

                multipartBuilder.addFormDataPart(
                    "image",
                    "passive-liveness.jpg",
                    imageData.toRequestBody("image/jpeg".toMediaType())
                )

                // Each existing video segment is sent as "video_<index>" with file name "<index>_face.mp4"
                videoSegmentPaths.forEachIndexed { index, path ->
                    val videoFile = File(path)
                    // Missing files are skipped but keep their index, so the part names can have
                    // gaps: paths [a, missing, c] send video_0 and video_2.
                    if (videoFile.exists()) {
                        // Loads the whole video file into memory before it is added to the body.
                        val videoBytes = videoFile.readBytes()
                        multipartBuilder.addFormDataPart(
                            "video_$index",
                            "${index}_face.mp4",
                            videoBytes.toRequestBody("video/mp4".toMediaType())
                        )
                    }
                }

                // Device fingerprint: body part here, headers on the request below.
                DeviceFingerprintTransport.addMultipartPayload(multipartBuilder, context)

                val multipartBody = multipartBuilder.build()

                val baseUrl = ApiConfig.url("/v1/face/analyze/")

                val requestBuilder = Request.Builder()
                    .url(baseUrl)
                    .post(multipartBody)
                    .addHeader("Session-Token", sessionToken)

                val request = DeviceFingerprintTransport.addHeaders(requestBuilder, context).build()

                if (SdkLogger.isEnabled()) {
                    Log.d("DiditSDK", "[FaceUploadManager] Uploading face to $baseUrl")
                }

                val response = okHttpClient.newCall(request).execute()
                // The body is read before the status check so that the error path can parse it.
                val responseBody = response.body?.string()

                // Any non-2xx status sends the raw body text to handleErrorResponse.
                if (!response.isSuccessful) {
                    handleErrorResponse(response.code, responseBody)
                    return@withContext
                }

                if (responseBody == null) {
                    if (SdkLogger.isEnabled()) {
                        Log.e("DiditSDK", "[FaceUploadManager] Empty response body")
                    }
                    setErrorState(context.getString(R.string.face_upload_error))
                    return@withContext
                }

                // Malformed JSON throws here and is handled by the catch block below.
                val nextStepResponse = gson.fromJson(responseBody, NextStepResponse::class.java)

                // A parsed response with valid false gets the generic message, after a step
                // refresh.
                if (!nextStepResponse.valid) {
                    if (SdkLogger.isEnabled()) {
                        Log.e("DiditSDK", "[FaceUploadManager] Response invalid")
                    }
                    setErrorState(context.getString(R.string.face_upload_error))
                    return@withContext
                }

                // Merged before Success is emitted, so observers reacting to Success see the
                // updated session data.
                updateSessionFromResponse(nextStepResponse)

                val nextStep = nextStepResponse.nextStepEnum
                if (SdkLogger.isEnabled()) {
                    Log.i("DiditSDK", "[FaceUploadManager] Upload successful, next step: $nextStep")
                }

                _state.value = FaceUploadState.Success(nextStepResponse)

            } catch (e: Exception) {
                if (SdkLogger.isEnabled()) {
                    Log.e("DiditSDK", "[FaceUploadManager] Upload failed: ${e.message}")
                }
                setErrorState(context.getString(R.string.face_upload_error))

                // The failure event is sent only from this catch block and from
                // handleErrorResponse. The early returns above (no image data, no token, empty
                // body, invalid response) send none.
                EventService.attemptFailed(
                    step = SessionEventStep.FACE_PASSIVE_LIVENESS,
                    component = SessionEventComponent.FACE_CAMERA,
                    error = e.message ?: "Unknown error"
                )
            }
        }
    }

    // The message starts as the generic upload error. If the body is a JSON object, the first
    // feedback code is looked up: for example,
    // {"feedback_codes":["NO_FACE_DETECTED"],"detail":"x"} shows the no-face string. If the code
    // is unknown, the detail is used instead: {"feedback_codes":["OTHER"],"detail":"Bad"} shows
    // "Bad".
    private suspend fun handleErrorResponse(statusCode: Int, responseBody: String?) {
        if (SdkLogger.isEnabled()) {
            Log.e("DiditSDK", "[FaceUploadManager] Upload failed with status: $statusCode")
        }

        var message = context.getString(R.string.face_upload_error)

        if (responseBody != null) {
            try {
                // asJsonObject throws for a body that is not a JSON object; the empty catch then
                // keeps the generic message.
                val json = JsonParser.parseString(responseBody).asJsonObject
                // Only the first feedback code is considered, and any later codes are ignored.
                val feedbackCode = json.getAsJsonArray("feedback_codes")?.firstOrNull()?.asString
                val detail = json.get("detail")?.asString
                val feedbackResId = feedbackCode?.let { FACE_FEEDBACK_STRINGS[it] }

                // A known feedback code wins over the server's detail text
                if (feedbackResId != null) {
                    message = context.getString(feedbackResId)
                } else if (detail != null) {
                    message = detail
                }
            } catch (_: Exception) {
            }
        }

        when {
            // Status 500 and above refresh the session step through setErrorState. Other statuses
            // set Error directly, with retry allowed and no next step, and skip the refresh.
            statusCode >= 500 -> setErrorState(
                message = message
            )
            else -> {
                _state.value = FaceUploadState.Error(
                    message = message,
                    canRetry = true,
                    nextStep = null
                )
            }
        }

        // The event text pairs the status and the shown message, for example "HTTP 422:
        // <message>".
        EventService.attemptFailed(
            step = SessionEventStep.FACE_PASSIVE_LIVENESS,
            component = SessionEventComponent.FACE_CAMERA,
            error = "HTTP $statusCode: $message"
        )
    }

    // Suspends until StepRecovery.refreshCurrentStepUntilSuccess returns fresh session data, so
    // the Error state appears only after that.
    private suspend fun setErrorState(message: String) {
        val freshSessionData = StepRecovery.refreshCurrentStepUntilSuccess(
            reason = "face_upload_error"
        )

        val nextStep = freshSessionData.currentStep
        // If the session is still on a face step, retry stays enabled and nextStep is null.
        // Otherwise retry is disabled and nextStep carries the step to move to.
        val isFaceError = nextStep.isFaceStep

        _state.value = FaceUploadState.Error(
            message = message,
            canRetry = isFaceError,
            nextStep = if (isFaceError) null else nextStep
        )
    }

    private fun updateSessionFromResponse(response: NextStepResponse) {
        // Does nothing when there is no session step data yet, so the response is not applied.
        val currentData = DiditSdk.sessionStepData ?: return
        val updatedData = response.applyTo(currentData)
        DiditSdk.updateSessionStepData(updatedData)
    }
}
