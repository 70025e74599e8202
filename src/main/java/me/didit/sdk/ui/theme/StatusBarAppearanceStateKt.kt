/*
 * Links composables to the shared camera-screen count and applies the result to a window's bar
 * icons. An active CameraSystemBarOverride adds one to the count and removes it on dispose.
 * SyncSystemBarIconAppearance reads that count and the theme background, then sets the icons after
 * each composition.
 */
@file:JvmName("StatusBarAppearanceStateKt")

package me.didit.sdk.ui.theme

import android.view.Window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowCompat

@Composable
public fun CameraSystemBarOverride(isActive: Boolean) {
    // Keyed on isActive, so flipping true to false disposes the old effect and decrements once.
    // Inactive calls never touch the count.
    DisposableEffect(isActive) {
        if (isActive) {
            StatusBarAppearanceState.cameraScreenAppeared()
        }

        onDispose {
            if (isActive) {
                StatusBarAppearanceState.cameraScreenDisappeared()
            }
        }
    }
}

@Composable
internal fun SyncSystemBarIconAppearance(window: Window) {
    // Light icons over camera screens or dark backgrounds.
    val lightIcons = StatusBarAppearanceState.forcesLightSystemBarIcons ||
        ColorUtils.calculateLuminance(ThemeManager.background.toArgb()) < 0.179
    // The isAppearanceLight flags mean dark icons, hence the inversion. A white background
    // (luminance 1.0) gets dark icons and black (0.0) gets light ones.
    SideEffect {
        WindowCompat.getInsetsController(window, window.decorView).let { insetsController ->
            insetsController.isAppearanceLightStatusBars = !lightIcons
            insetsController.isAppearanceLightNavigationBars = !lightIcons
        }
    }
}
