package me.didit.sdk.features.document.ui

import androidx.compose.runtime.DisposableEffectResult

import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager

/**
 * Releases the video recorder, detection and camera when the capture screen is disposed.
 */
class CaptureScreenDisposable(
    private val videoRecorder: VideoSegmentRecorder,
    private val detectionManager: DocumentDetectionManager,
    private val cameraManager: CameraManager
) : DisposableEffectResult {
    override fun dispose() {
        // Releases the recorder, then detection, then the camera; if one cleanup throws, the later
        // ones are skipped.
        videoRecorder.cleanup()
        detectionManager.cleanup()
        cameraManager.cleanup()
    }
}
