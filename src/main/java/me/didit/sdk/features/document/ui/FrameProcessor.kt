/*
 * Serves as a five-argument frame callback that hands each camera frame to detection with its
 * timestamp, frame size and sensor rotation, then gives the same bitmap to the video recorder.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap

import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.VideoSegmentRecorder

/**
 * Feeds each camera frame to document detection and to the video recorder.
 */
internal class FrameProcessor(
    private val detectionManager: DocumentDetectionManager,
    private val videoRecorder: VideoSegmentRecorder
) : Function5<Bitmap, Long, Float, Float, Int, Unit> {
    override fun invoke(bitmap: Bitmap, timestamp: Long, frameWidth: Float, frameHeight: Float, sensorRotation: Int) {
        detectionManager.processFrame(
            bitmap,
            timestamp,
            frameWidth,
            frameHeight,
            sensorRotation
        )
        // The recorder receives only the bitmap, after detection's processFrame call has returned
        // for that frame.
        videoRecorder.processFrame(bitmap)
    }
}
