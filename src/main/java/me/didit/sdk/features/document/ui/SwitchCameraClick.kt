package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

import me.didit.sdk.features.document.camera.CameraOption

/**
 * Closes the camera menu and switches to the chosen camera.
 */
private class SwitchCameraClick(
    private val onSwitchCamera: (CameraOption) -> Unit,
    private val option: CameraOption,
    private val showCameraMenuState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The menu is hidden before the switch callback runs, so it closes even if switching
        // throws.
        showCameraMenuState.value = false
        onSwitchCamera.invoke(option)
    }
}
