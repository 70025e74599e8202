/*
 * Wraps a MediaPipe ObjectDetector in live-stream mode to find one document box per camera frame
 * and pass it to onDetectionResult. initialize must run first: it builds the detector on the CPU
 * delegate and sets isReady, and only then does detectAsync submit frames. Only one frame is in
 * flight at a time, because detectAsync sets isProcessing and the result or error listener clears
 * it, so frames arriving in between are dropped. The frame size stored at submit time goes back
 * with the asynchronous result, and handleResult drops a box that covers the whole frame before
 * invoking the callback.
 */
package me.didit.sdk.autodetection.ml

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log

import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetector
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetectorResult

import java.io.File

import me.didit.sdk.core.ml.DocumentDetectionResult
import me.didit.sdk.core.ml.DocumentDetectorEngine
import me.didit.sdk.core.utils.SdkLogger

/**
 * Document detector backed by MediaPipe's ObjectDetector, run in live-stream mode on the CPU.
 */
internal class MediaPipeDocumentDetector : DocumentDetectorEngine {

    /**
     * MediaPipe discards candidates scoring below 0.3, and with maxResults of 1 at most one box
     * reaches handleResult.
     */
    private val scoreThreshold = 0.3f
    private val maxResults = 1

    private var objectDetector: ObjectDetector? = null
    private var appContext: Context? = null
    /**
     * Set on the caller's thread and cleared on MediaPipe's listener thread; volatile makes the
     * reset visible to the next detectAsync check.
     */
    @Volatile
    private var isProcessing = false
    private var isReady = false
    private var usingGpu = false

    override var onDetectionResult: ((DocumentDetectionResult?, Float, Float) -> Unit)? = null
    /**
     * Last timestamp sent to MediaPipe; live-stream mode rejects timestamps that do not increase,
     * so detectAsync bumps repeats.
     */
    private var lastTimestamp = 0L
    private var lastVideoWidth: Float = 0f
    private var lastVideoHeight: Float = 0f
    override var currentRotation: Int = 0
        private set

    override val isUsingGPU: Boolean get() = usingGpu

    /**
     * Rethrows any setup failure after clearing isReady, so a failed detector ignores frames
     * instead of submitting them.
     */
    override fun initialize(modelFile: File, context: Context) {
        appContext = context.applicationContext

        try {
            if (SdkLogger.isEnabled()) Log.d(SdkLogger.TAG, "[MediaPipeDocumentDetector] Initializing with CPU delegate...")
            val startTime = SystemClock.elapsedRealtime()
            setupDetector(modelFile, useGPU = false)
            val elapsed = SystemClock.elapsedRealtime() - startTime
            isReady = true
            usingGpu = false
            if (SdkLogger.isEnabled()) {
                Log.i(SdkLogger.TAG, "[MediaPipeDocumentDetector] CPU initialization succeeded (${elapsed}ms)")
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) Log.e(SdkLogger.TAG, "[MediaPipeDocumentDetector] CPU init failed: ${e.message}")
            isReady = false
            throw e
        }
    }

    /**
     * useGPU selects the delegate; initialize passes false, so isUsingGPU reports false.
     * appContext must already be set, since createFromOptions uses it.
     */
    private fun setupDetector(modelFile: File, useGPU: Boolean) {
        val baseOptions = BaseOptions.builder()
            .setModelAssetPath(modelFile.absolutePath)
            .apply {
                setDelegate(if (useGPU) Delegate.GPU else Delegate.CPU)
            }
            .build()

        // Results and errors both arrive through listeners and both clear isProcessing, but only
        // results invoke onDetectionResult.
        val options = ObjectDetector.ObjectDetectorOptions.builder()
            .setBaseOptions(baseOptions)
            .setScoreThreshold(scoreThreshold)
            .setMaxResults(maxResults)
            .setRunningMode(RunningMode.LIVE_STREAM)
            .setResultListener { result, _ ->
                handleResult(result)
            }
            .setErrorListener { error ->
                isProcessing = false
                if (SdkLogger.isEnabled()) {
                    Log.e(SdkLogger.TAG, "[MediaPipeDocumentDetector] Detection error: ${error.message}")
                }
            }
            .build()

        objectDetector = ObjectDetector.createFromOptions(appContext!!, options)
    }

    override fun detectAsync(bitmap: Bitmap, timestampMs: Long, videoWidth: Float, videoHeight: Float, rotationDegrees: Int) {
        // Skips the frame when not initialized, after cleanup, or while the previous frame is
        // still being processed.
        if (objectDetector == null || !isReady || isProcessing) return

        isProcessing = true
        // Rotation is only recorded for callers via currentRotation; the bitmap is sent without
        // rotation options and the sizes are stored as given.
        currentRotation = rotationDegrees
        lastVideoWidth = videoWidth
        lastVideoHeight = videoHeight
        // Example: with lastTimestamp 500, a frame stamped 500 is sent as 501, while one stamped
        // 520 keeps 520.
        lastTimestamp = maxOf(timestampMs, lastTimestamp + 1)

        try {
            val mpImage = BitmapImageBuilder(bitmap).build()
            objectDetector?.detectAsync(mpImage, lastTimestamp)
        } catch (e: Exception) {
            // When submission throws, no listener will fire, so the flag is reset here; otherwise
            // every later frame would be skipped.
            isProcessing = false
            if (SdkLogger.isEnabled()) {
                Log.e(SdkLogger.TAG, "[MediaPipeDocumentDetector] detectAsync error: ${e.message}")
            }
        }
    }

    override fun cleanup() {
        try {
            objectDetector?.close()
            objectDetector = null
            isReady = false
            isProcessing = false
            lastTimestamp = 0
            if (SdkLogger.isEnabled()) Log.i(SdkLogger.TAG, "[MediaPipeDocumentDetector] Cleaned up")
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) Log.e(SdkLogger.TAG, "[MediaPipeDocumentDetector] Cleanup error: ${e.message}")
        }
    }

    private fun handleResult(result: ObjectDetectorResult) {
        // Cleared before the callback runs, so detectAsync can accept a new frame even when called
        // from inside onDetectionResult.
        isProcessing = false

        if (result.detections().isEmpty()) {
            onDetectionResult?.invoke(null, lastVideoWidth, lastVideoHeight)
            return
        }

        val detection = result.detections()[0]
        val boundingBox = detection.boundingBox()
        val score = if (detection.categories().isNotEmpty()) {
            detection.categories()[0].score()
        } else 0f

        val rawResult = DocumentDetectionResult(
            originX = boundingBox.left,
            originY = boundingBox.top,
            width = boundingBox.width(),
            height = boundingBox.height(),
            confidence = score
        )

        // Drop detections that cover the entire frame
        val filteredResult = filterDetection(rawResult, lastVideoWidth, lastVideoHeight)
        onDetectionResult?.invoke(filteredResult, lastVideoWidth, lastVideoHeight)
    }

    /** Returns null when the detection covers the entire frame. */
    private fun filterDetection(
        detection: DocumentDetectionResult,
        videoWidth: Float,
        videoHeight: Float
    ): DocumentDetectionResult? {
        if (detection.coversEntireFrame(videoWidth, videoHeight)) return null
        return detection
    }
}
