/*
 * Click handler that starts a photo capture on the given coroutine scope. Each click launches a
 * coroutine that hands the capture function the camera, recorder, detection and coordinator
 * objects plus setters for the capturing and manual-button states. A callback is also passed that
 * bumps a shared integer counter, which lets observers of that state react to a camera restart
 * request.
 */
package me.didit.sdk.features.face.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.detection.FaceDetectionManager

internal class CapturePhotoAction(
    private val scope: CoroutineScope,
    private val cameraManager: CameraManager,
    private val videoRecorder: VideoSegmentRecorder,
    private val detectionManager: FaceDetectionManager,
    private val coordinator: FaceCoordinator,
    private val context: Context,
    private val isCapturingState: MutableState<Boolean>,
    private val showManualButtonState: MutableState<Boolean>,
    private val cameraRestartSignalState: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        // The capturing flag is read inside the launched coroutine, so it reflects the state when
        // the coroutine runs, not when this action was built.
        this.scope.launch {
            capturePhoto(
                true,
                isCapturingState.value,
                { newValue -> isCapturingState.value = newValue },
                { newValue -> showManualButtonState.value = newValue },
                this@CapturePhotoAction.cameraManager,
                this@CapturePhotoAction.videoRecorder,
                this@CapturePhotoAction.detectionManager,
                this@CapturePhotoAction.coordinator,
                this@CapturePhotoAction.scope,
                this@CapturePhotoAction.context,
                { cameraRestartSignalState.intValue = cameraRestartSignalState.intValue + 1 }
            )
        }
    }
}
