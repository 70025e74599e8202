/*
 * Fixed default palette of Compose Color values in 0xAARRGGBB form, grouped by role. DiditTheme
 * reads error and buttonText1 directly from here, so those roles bypass ThemeManager.
 */
package me.didit.sdk.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Default color definitions for the Didit SDK.
 */
object DiditColors {

    // Base colors
    val background = Color(0xFFFEFEFE)
    val onBackground = Color(0xFF191919)
    val primary = Color(0xFF1A1A1A)
    val secondary = Color(0xFF9DA1A1)

    // Button colors
    val button1 = Color(0xFF2667FF)
    val button2 = Color(0xFFF8F8F8)
    val buttonText1 = Color(0xFFFFFFFF)
    val buttonText2 = Color(0xFF1A1A1A)

    // Panel colors
    val panel = Color(0xFF2667FF)
    val panel10 = Color(0xFF191919)
    val onPanel1 = Color(0xFF6E6E73)
    val onPanel2 = Color(0xFFF8F8F8)
    val pillText = Color(0xFF111827)

    // Supporting colors
    val gray200 = Color(0xFFE5E7EB)
    val gray400 = Color(0xFF9CA3AF)
    val gray500 = Color(0xFF6B7280)
    val success = Color(0xFF41D97F)
    val error = Color(0xFFFF4141)
    val warning = Color(0xFFFF7426)
}
