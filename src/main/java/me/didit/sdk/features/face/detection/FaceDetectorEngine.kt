package me.didit.sdk.features.face.detection

import android.content.Context
import android.graphics.Bitmap
import java.io.File

/**
 * Contract for the on-device MediaPipe face detector that drives automatic
 * face capture.
 *
 * The concrete implementation lives in the optional
 * `didit-sdk-autodetection` module and is loaded by
 * [FaceDetectorEngineLoader]. When that module is not on the consumer's
 * classpath, no engine is available and the user captures via the manual
 * button.
 */
interface FaceDetectorEngine {

    /** Detection result callback. */
    var onDetectionResult: ((FaceDetectionResult?, Float, Float) -> Unit)?

    /** Prepare the engine to process frames. */
    fun initialize(modelFile: File, context: Context)

    /** Submit a bitmap for async detection. */
    fun detectAsync(
        bitmap: Bitmap,
        timestampMs: Long,
        videoWidth: Float,
        videoHeight: Float,
        rotationDegrees: Int = 0,
    )

    /** Release native resources. */
    fun cleanup()
}
