/*
 * Builds the body of a camera-choice dropdown as a composable lambda. For each option in the
 * shared options list, it emits one item. The item's label is computed from the option and the
 * selected-camera state. Its action is built from the camera, recorder, detection and coordinator
 * objects plus the shared states. The scope argument is never read. The composer and the int flags
 * decide whether the whole body is skipped.
 */
package me.didit.sdk.features.face.ui

import O0.R1_2
import X0.j_2
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.detection.FaceDetectionManager

/**
 * Holds no logic of its own beyond the loop. Every constructor value is handed unchanged to
 * cameraOptionAction, once per option.
 */
internal class CameraOptionMenuContent(
    private val cameraOptionsState: MutableState<List<CameraOption>>,
    private val selectedCameraState: MutableState<CameraOption?>,
    private val showCameraMenuState: MutableState<Boolean>,
    private val cameraManager: CameraManager,
    private val videoRecorder: VideoSegmentRecorder,
    private val detectionManager: FaceDetectionManager,
    private val coordinator: FaceCoordinator,
    private val cameraRecoveryAttempts: MutableIntState,
    private val isCapturingState: MutableState<Boolean>,
    private val showManualButtonState: MutableState<Boolean>,
) : Function3<ColumnScope, Composer?, Int, Unit> {

    override fun invoke(dropdownMenuScope: ColumnScope, composer: Composer?, i: Int) {
        // Skip recomposition when nothing has changed
        if ((i and 0x51) == 16) {
            // Composer is nullable in the signature. This cast throws if a null composer arrives
            // while the flag test passes.
            val activeComposer = composer as Composer
            if (activeComposer.skipping) {
                activeComposer.skipToGroupEnd()
                return
            }
        }
        // One menu item per available camera
        for (cameraOption in cameraOptionsOf(cameraOptionsState)) {
            // The label goes through j_2.b with a fixed key and the same composer. The trailing
            // arguments are fixed literals, so only the label and the action vary between items.
            R1_2.e(
                j_2.b(
                    529630576,
                    composer,
                    cameraOptionLabel(cameraOption, selectedCameraState),
                ),
                cameraOptionAction(
                    cameraOption,
                    showCameraMenuState,
                    cameraManager,
                    videoRecorder,
                    detectionManager,
                    coordinator,
                    selectedCameraState,
                    cameraRecoveryAttempts,
                    isCapturingState,
                    showManualButtonState,
                ),
                null,
                false,
                null,
                null,
                null,
                composer,
                6,
            )
        }
    }
}
