package me.didit.sdk.features.face.detection

import android.graphics.RectF
import me.didit.sdk.features.face.models.FaceInstruction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The auto-capture rules of the face guide, fed detections of a 360 x 480 frame. */
@RunWith(RobolectricTestRunner::class)
class FaceDetectionManagerTest {
    private val manager = FaceDetectionManager()
    private var captures = 0

    init {
        manager.onAutoCapture = { captures++ }
    }

    /** A frontal face in the middle of the frame, wider than tall, 15% of it. */
    private val face = FaceDetectionResult(
        RectF(90f, 180f, 270f, 324f), 0.95f,
        listOf(FaceKeypoint(0.4f, 0.45f, "right_eye"), FaceKeypoint(0.6f, 0.45f, "left_eye"), FaceKeypoint(0.5f, 0.55f, "nose_tip")),
    )

    private fun see(detection: FaceDetectionResult?) = manager.handleDetectionResult(detection, 360f, 480f)

    private val instruction get() = manager.currentInstruction.value

    /** The capture needs more than 25 steady frames after the first and a second of holding; the capturing frame says so. */
    @Test
    fun autoCaptureWaitsForSteadyFramesAndASecond() {
        repeat(27) { see(face) }
        assertEquals(FaceInstruction.HOLD_ON, instruction)
        assertEquals(0, captures)
        Thread.sleep(1000)
        see(face)
        assertEquals(1, captures)
        assertEquals(FaceInstruction.RECOGNISED, instruction)
    }

    /** A held face may be lost for six frames; the seventh ends the hold. */
    @Test
    fun graceForgivesSixLostFramesNotSeven() {
        repeat(5) { see(face) }
        repeat(6) { see(null) }
        assertEquals(FaceInstruction.HOLD_ON, instruction)
        see(null)
        assertEquals(FaceInstruction.PLACE_HEAD, instruction)
        // A face too small for the hold asks to come closer.
        see(face.copy(boundingBox = RectF(150f, 220f, 210f, 260f)))
        assertEquals(FaceInstruction.MOVE_CLOSER, instruction)
    }
}
