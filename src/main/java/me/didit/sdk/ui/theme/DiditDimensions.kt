/*
 * Holds the shared scale of spacing, corner radii and component sizes in dp, plus one unitless
 * aspect ratio, so that screens take their sizes from one place.
 */
package me.didit.sdk.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Dimension constants for the Didit SDK UI.
 */
object DiditDimensions {

    // Spacing
    val spacingXXS = 2.dp
    val spacingXS = 4.dp
    val spacingSM = 8.dp
    val spacingMD = 12.dp
    val spacingLG = 16.dp
    val spacingXL = 24.dp
    val spacingXXL = 32.dp
    val spacingXXXL = 48.dp

    // Corner radius
    val radiusSmall = 8.dp
    val radiusButton = 12.dp
    val radiusMedium = 16.dp
    val radiusLarge = 20.dp
    val radiusExtraLarge = 24.dp
    val radiusPanel = 10.dp
    /**
     * Compose clamps a rounded corner to half the shorter side, so this oversized radius turns any
     * button or chip into a full pill or circle.
     */
    val radiusFull = 9999.dp

    // Button dimensions
    val buttonHeight = 44.dp
    val buttonHeightMin = 36.dp
    val buttonHeightMax = 48.dp
    val buttonPaddingHorizontal = 24.dp
    val buttonIconSize = 24.dp

    // Progress indicators
    val progressBarWidth = 8.dp
    val progressBarHeight = 200.dp
    val horizontalProgressBarHeight = 4.dp

    // Logo dimensions
    val logoHeight = 24.dp
    val logoHeightSmall = 26.dp
    val logoHeightMax = 41.dp
    val logoHeightLarge = 32.dp

    // Icons
    val iconSmall = 16.dp
    val iconMedium = 20.dp
    val iconLarge = 24.dp
    val iconExtraLarge = 32.dp
    val iconHuge = 48.dp

    // Card/Container
    val cardMaxWidth = 586.dp
    val cardMaxHeight = 750.dp
    val cardPadding = 24.dp
    val cardPaddingLarge = 32.dp

    // Document frame aspect ratio
    const val documentFrameAspectRatio = 1.586f

    // Document card
    val documentCardHeight = 64.dp
    val documentIconSize = 40.dp

    // Face capture
    val faceCircleDiameter = 280.dp
    val captureButtonSize = 72.dp
}
