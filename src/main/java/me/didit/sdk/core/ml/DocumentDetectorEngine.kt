/*
 * Declares the detector contract: initialize with a model file and context, feed bitmaps through
 * detectAsync, receive each outcome through onDetectionResult (the result may be null), then call
 * cleanup.
 */
package me.didit.sdk.core.ml

import android.content.Context
import android.graphics.Bitmap
import java.io.File

interface DocumentDetectorEngine {
    /** Callback receiving detection results. */
    var onDetectionResult: ((DocumentDetectionResult?, Float, Float) -> Unit)?
    val isUsingGPU: Boolean

    fun initialize(modelFile: File, context: Context)

    fun detectAsync(
        bitmap: Bitmap,
        timestampMs: Long,
        videoWidth: Float,
        videoHeight: Float,
        rotationDegrees: Int = 0,
    )

    val currentRotation: Int

    fun cleanup()
}
