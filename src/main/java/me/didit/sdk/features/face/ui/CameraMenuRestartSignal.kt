/*
 * Adapts a shared Compose int state into a no-argument callback that raises the stored count by
 * one on each call.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableIntState

internal class CameraMenuRestartSignal(
    private val cameraRestartState: MutableIntState,
) : Function0<Unit> {

    override fun invoke() {
        setCameraRestartCount(cameraRestartState, cameraRestartCount(cameraRestartState) + 1)
    }
}
