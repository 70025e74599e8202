/*
 * Click handler that shows the camera menu by setting its shared visibility state to true.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableState

internal class OpenCameraMenuAction(
    private val showCameraMenuState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showCameraMenuState.value = true
    }
}
