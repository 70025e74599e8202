package me.didit.sdk.features.document.camera

import androidx.camera.core.CameraSelector

/**
 * A camera the user can pick: its camera2 id, the label shown in the menu, the selector that binds
 * exactly this camera, and whether it faces the user.
 */
data class CameraOption(
    val id: String,
    val label: String,
    val selector: CameraSelector,
    val isFront: Boolean
)
