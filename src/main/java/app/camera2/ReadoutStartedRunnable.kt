/*
 * Delivers a camera readout-started notice to the callback inside a CaptureCallbackHolder, using
 * the session, request, timestamp and frame number fixed at construction.
 */
package app.camera2

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import app.callback.CallbackDispatcher
import camera.CaptureCallbackHolder

class ReadoutStartedRunnable(
    callbackHolder: CaptureCallbackHolder,
    @JvmField val session: CameraCaptureSession,
    @JvmField val request: CaptureRequest,
    @JvmField val timestamp: Long,
    @JvmField val frameNumber: Long
) : Runnable {
    /**
     * Stored under the wider dispatcher type; run() casts it back to the holder.
     */
    @JvmField
    val callbackHolder: CallbackDispatcher = callbackHolder

    override fun run() {
        val callback = (callbackHolder as CaptureCallbackHolder).callback
        callback.onReadoutStarted(session, request, timestamp, frameNumber)
    }
}
