/*
 * Click handler that hides the camera menu by setting its shared visibility state to false.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableState

internal class CloseCameraMenuAction(
    private val showCameraMenuState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showCameraMenuState.value = false
    }
}
