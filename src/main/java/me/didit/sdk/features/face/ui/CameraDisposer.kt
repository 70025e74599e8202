/*
 * Releases the face camera pipeline when a Compose disposable effect leaves composition, stopping
 * the camera session first and then cleaning up the video recorder and the face detection manager.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.DisposableEffectResult
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.face.detection.FaceDetectionManager

public class CameraDisposer(
    private val cameraManager: CameraManager,
    private val videoRecorder: VideoSegmentRecorder,
    private val detectionManager: FaceDetectionManager
) : DisposableEffectResult {
    override fun dispose() {
        cameraManager.stopSession()
        videoRecorder.cleanup()
        detectionManager.cleanup()
    }
}
