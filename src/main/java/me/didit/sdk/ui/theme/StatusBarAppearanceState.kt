/*
 * Counts the camera screens currently shown, held in Compose state so that readers recompose when
 * it changes. Light system-bar icons are forced while the count is above zero.
 */
package me.didit.sdk.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal object StatusBarAppearanceState {
    var activeCameraScreens by mutableStateOf(0)
        private set

    fun cameraScreenAppeared() {
        activeCameraScreens += 1
    }

    fun cameraScreenDisappeared() {
        // Clamped at zero, so an unmatched disappear call cannot leave the count negative.
        activeCameraScreens = (activeCameraScreens - 1).coerceAtLeast(0)
    }

    val forcesLightSystemBarIcons: Boolean
        get() = activeCameraScreens > 0
}
