/*
 * Wraps a MediaPipe FaceDetector in live-stream mode and reports the first face in each frame,
 * with its box, score and labelled keypoints, through onDetectionResult. initialize checks that
 * the model file exists, builds the detector on the CPU delegate and sets isReady. After that,
 * detectAsync submits every frame, with no in-flight gate, and passes the camera rotation to
 * MediaPipe. Frame width and height, swapped for quarter turns, are kept in fields and sent back
 * with each result, empty detection or error. cleanup closes the detector, clears the callback and
 * resets the timestamp, so initialize must run again before frames are processed.
 */
package me.didit.sdk.autodetection.ml

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log

import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facedetector.FaceDetector
import com.google.mediapipe.tasks.vision.facedetector.FaceDetectorResult

import java.io.File

import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.face.detection.FaceDetectionResult
import me.didit.sdk.features.face.detection.FaceDetectorEngine
import me.didit.sdk.features.face.detection.FaceKeypoint

/**
 * Face detector backed by MediaPipe's FaceDetector, run in live-stream mode on the CPU.
 * Reports the first detected face with its named keypoints.
 */
internal class MediaPipeFaceDetector : FaceDetectorEngine {

    /** Minimum score to accept a detection. */
    private val scoreThreshold = 0.35f

    private var faceDetector: FaceDetector? = null
    private var appContext: Context? = null
    private var isReady = false

    override var onDetectionResult: ((FaceDetectionResult?, Float, Float) -> Unit)? = null
    /**
     * Highest timestamp sent; MediaPipe's live-stream mode needs strictly increasing timestamps,
     * so repeated ones are bumped by one.
     */
    private var lastTimestamp = 0L
    /**
     * Size of the most recently submitted frame in upright orientation, passed along with every
     * callback.
     */
    private var currentVideoWidth: Float = 0f
    private var currentVideoHeight: Float = 0f

    override fun initialize(modelFile: File, context: Context) {
        appContext = context.applicationContext

        // A missing model fails fast with IllegalStateException before MediaPipe is touched.
        if (!modelFile.exists()) {
            if (SdkLogger.isEnabled()) Log.e(SdkLogger.TAG, "[MediaPipeFaceDetector] Model file not found: ${modelFile.absolutePath}")
            throw IllegalStateException("Face detection model not found")
        }

        try {
            setupDetector(modelFile)
            isReady = true
            if (SdkLogger.isEnabled()) Log.i(SdkLogger.TAG, "[MediaPipeFaceDetector] Initialized successfully")
        } catch (e: Exception) {
            isReady = false
            if (SdkLogger.isEnabled()) Log.e(SdkLogger.TAG, "[MediaPipeFaceDetector] Initialization failed: ${e.message}")
            throw e
        }
    }

    /**
     * appContext must already be set by initialize, since createFromOptions uses it.
     */
    private fun setupDetector(modelFile: File) {
        val baseOptions = BaseOptions.builder()
            .setModelAssetPath(modelFile.absolutePath)
            .setDelegate(Delegate.CPU)
            .build()

        val options = FaceDetector.FaceDetectorOptions.builder()
            .setBaseOptions(baseOptions)
            .setMinDetectionConfidence(scoreThreshold)
            .setRunningMode(RunningMode.LIVE_STREAM)
            .setResultListener { result, _ ->
                handleResult(result)
            }
            .setErrorListener { error ->
                if (SdkLogger.isEnabled()) {
                    Log.e(SdkLogger.TAG, "[MediaPipeFaceDetector] Detection error: ${error.message}")
                }
                // Errors are reported as "no face", so the caller gets a null result for that
                // frame.
                onDetectionResult?.invoke(null, currentVideoWidth, currentVideoHeight)
            }
            .build()

        faceDetector = FaceDetector.createFromOptions(appContext!!, options)
    }

    override fun detectAsync(bitmap: Bitmap, timestampMs: Long, videoWidth: Float, videoHeight: Float, rotationDegrees: Int) {
        if (faceDetector == null || !isReady) return

        // Example: a 640x480 frame at rotation 90 is reported as 480x640, while rotation 0 or 180
        // keeps 640x480.
        val isSwapped = rotationDegrees == 90 || rotationDegrees == 270
        currentVideoWidth = if (isSwapped) videoHeight else videoWidth
        currentVideoHeight = if (isSwapped) videoWidth else videoHeight

        // Example: with lastTimestamp 200, a frame stamped 200 is sent as 201; after cleanup the
        // counter restarts from 0.
        val effectiveTimestamp = maxOf(timestampMs, lastTimestamp + 1)
        lastTimestamp = effectiveTimestamp

        try {
            val mpImage = BitmapImageBuilder(bitmap).build()
            // Rotation 0 uses the plain overload; any other angle goes through
            // ImageProcessingOptions so that MediaPipe applies the rotation.
            if (rotationDegrees != 0) {
                val options = ImageProcessingOptions.builder()
                    .setRotationDegrees(rotationDegrees)
                    .build()
                faceDetector?.detectAsync(mpImage, options, effectiveTimestamp)
            } else {
                faceDetector?.detectAsync(mpImage, effectiveTimestamp)
            }
        } catch (e: Exception) {
            // A submission failure is only logged, and no callback fires for that frame.
            if (SdkLogger.isEnabled()) {
                Log.e(SdkLogger.TAG, "[MediaPipeFaceDetector] detectAsync error: ${e.message}")
            }
        }
    }

    override fun cleanup() {
        try {
            faceDetector?.close()
            faceDetector = null
            isReady = false
            // Clearing the callback means a listener call arriving after close reaches no one.
            onDetectionResult = null
            lastTimestamp = 0
            if (SdkLogger.isEnabled()) Log.i(SdkLogger.TAG, "[MediaPipeFaceDetector] Cleaned up")
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) Log.e(SdkLogger.TAG, "[MediaPipeFaceDetector] Cleanup error: ${e.message}")
        }
    }

    /**
     * Reads only the first detection; when there is none, it invokes the callback with null and
     * the stored frame size.
     */
    @SuppressLint("NewApi")
    private fun handleResult(result: FaceDetectorResult) {
        val detections = result.detections()

        if (detections.isEmpty()) {
            onDetectionResult?.invoke(null, currentVideoWidth, currentVideoHeight)
            return
        }

        val detection = detections[0] // First face

        val boundingBox = detection.boundingBox()

        // Extract keypoints (normalized 0-1)
        val keypoints = mutableListOf<FaceKeypoint>()
        val mpKeypoints = detection.keypoints()
        // keypoints() is optional; when it is absent, the result carries an empty keypoint list.
        if (mpKeypoints.isPresent) {
            // MediaPipe face detection keypoint names, in keypoint order
            val keypointNames = listOf(
                "right_eye",
                "left_eye",
                "nose_tip",
                "mouth_center",
                "right_ear_tragion",
                "left_ear_tragion"
            )
            // Labels follow position: index 0 is right_eye, index 5 is left_ear_tragion, and a
            // seventh or later point becomes unknown.
            mpKeypoints.get().forEachIndexed { index, kp ->
                val name = if (index < keypointNames.size) keypointNames[index] else "unknown"
                keypoints.add(
                    FaceKeypoint(
                        x = kp.x(),
                        y = kp.y(),
                        label = name
                    )
                )
            }
        }

        // Bounding box is reported as is, without frame-coverage filtering
        val faceResult = FaceDetectionResult(
            boundingBox = RectF(
                boundingBox.left,
                boundingBox.top,
                boundingBox.right,
                boundingBox.bottom
            ),
            confidence = if (detection.categories().isNotEmpty()) detection.categories()[0].score() else 0f,
            keypoints = keypoints
        )

        onDetectionResult?.invoke(faceResult, currentVideoWidth, currentVideoHeight)
    }
}
