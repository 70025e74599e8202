package me.didit.sdk.features.face.ui

import android.graphics.Bitmap
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.face.detection.FaceDetectionManager

/**
 * Both consumers receive the same Bitmap object, the recorder first; the timestamp and remaining
 * frame values go only to face detection.
 */
internal class FrameProcessor(
    private val videoRecorder: VideoSegmentRecorder,
    private val detectionManager: FaceDetectionManager
) : Function5<Bitmap, Long, Float, Float, Int, Unit> {
    override fun invoke(
        p1: Bitmap,
        p2: Long,
        p3: Float,
        p4: Float,
        p5: Int
    ) {
        // 1. Pump the frame to the video recorder
        videoRecorder.processFrame(p1)

        // 2. Pump the frame to the face detection manager
        detectionManager.processFrame(p1, p2, p3, p4, p5)
    }
}
