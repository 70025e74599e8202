package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import me.didit.sdk.core.ml.VideoSegmentRecorder

/**
 * Starts video recording shortly after the camera is ready, unless a capture is in progress.
 */
internal suspend fun startVideoWhenReady(
    videoRecorder: VideoSegmentRecorder,
    isCameraReadyState: State<Boolean>,
    isCapturingState: MutableState<Boolean>
) {
    kotlinx.coroutines.delay(timeMillis = 500L)
    // Both states are read after the 500 ms wait, so lost readiness or a started capture skips
    // recording.
    if (isCameraReadyState.value && !isCapturingState.value) {
        videoRecorder.start()
    }
}
