/*
 * Click handler bound to one camera option that closes the camera menu and switches the face
 * pipeline to that option. It passes the switch function the camera, recorder, detection and
 * coordinator objects along with the state holders for selected camera, recovery attempts,
 * capturing and manual button.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.face.detection.FaceDetectionManager

internal class SwitchCameraAction(
    private val option: CameraOption,
    private val showCameraMenuState: MutableState<Boolean>,
    private val cameraManager: CameraManager,
    private val videoRecorder: VideoSegmentRecorder,
    private val detectionManager: FaceDetectionManager,
    private val coordinator: FaceCoordinator,
    private val selectedCameraState: MutableState<CameraOption?>,
    private val cameraRecoveryAttemptsState: MutableIntState,
    private val isCapturingState: MutableState<Boolean>,
    private val showManualButtonState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // The menu is hidden before the switch starts.
        showCameraMenuState.value = false
        // The state holders themselves are passed, not their values, so the switch can both read
        // them and write back.
        switchCamera(
            this.cameraManager,
            this.videoRecorder,
            this.detectionManager,
            this.coordinator,
            selectedCameraState,
            cameraRecoveryAttemptsState,
            isCapturingState,
            showManualButtonState,
            this.option
        )
    }
}
