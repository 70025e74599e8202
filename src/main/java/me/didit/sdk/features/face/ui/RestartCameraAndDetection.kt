/*
 * Wraps a single capturePhoto call as a no-argument callback. It bundles the coroutine scope, the
 * state setters, the camera, recorder, detection and coordinator objects, the context and a
 * restart callback. The callback itself only starts work: all capture behaviour lives in
 * capturePhoto, which receives these values in a fixed positional order.
 */
package me.didit.sdk.features.face.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.detection.FaceDetectionManager

internal class RestartCameraAndDetection(
    private val scope: CoroutineScope,
    private val setIsCapturing: Function1<Boolean, Unit>,
    private val setShowManualButton: Function1<Boolean, Unit>,
    private val cameraManager: CameraManager,
    private val videoRecorder: VideoSegmentRecorder,
    private val detectionManager: FaceDetectionManager,
    private val coordinator: FaceCoordinator,
    private val context: Context,
    private val restartCamera: Function0<Unit>,
) : Function0<Unit> {

    override fun invoke() {
        // Each call launches a new coroutine and returns at once. Calls are not deduplicated, so
        // two quick calls run capturePhoto twice at the same time in this scope.
        scope.launch {
            // The first two arguments are fixed literals, true then false. The same scope is also
            // handed on to capturePhoto.
            capturePhoto(
                true,
                false,
                setIsCapturing,
                setShowManualButton,
                cameraManager,
                videoRecorder,
                detectionManager,
                coordinator,
                scope,
                context,
                restartCamera,
            )
        }
    }
}
