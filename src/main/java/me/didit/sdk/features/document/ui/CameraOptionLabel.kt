package me.didit.sdk.features.document.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Label of a camera option in the camera menu; the selected camera is shown in the button color.
 */
@Composable
private fun CameraOptionLabel(
    option: CameraOption,
    selectedCamera: CameraOption?
) {
    // Options are matched by id, not by instance; with no selected camera (null), every option
    // gets the primary color.
    Text(
        text = option.label,
        color = if (option.id == selectedCamera?.id) ThemeManager.button1 else ThemeManager.primary,
        style = DiditTypography.body
    )
}
