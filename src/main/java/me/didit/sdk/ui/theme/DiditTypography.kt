/*
 * Defines the SDK's text scale: fixed sizes, letter spacings and line-height multipliers feed one
 * private builder that produces each named TextStyle. The font family is shared mutable state, and
 * setFontFamily or resetFont replace it and then rebuild every style so they all switch family
 * together. Callers can read the styles anywhere, but only this object can reassign them.
 */
package me.didit.sdk.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

object DiditTypography {
    val fontXS: TextUnit = 13.sp
    val fontSM: TextUnit = 15.sp
    val fontBase: TextUnit = 17.sp
    val fontMD: TextUnit = 19.sp
    val fontLG: TextUnit = 21.sp
    val fontXL: TextUnit = 23.sp
    val fontXXL: TextUnit = 27.sp
    val fontXXXL: TextUnit = 34.sp

    /**
     * Negative values pull glyphs closer together. Only largeTitle uses the tight value and only
     * stepLabel uses the positive wide one.
     */
    private val letterSpacingTight: TextUnit = (-0.84).sp
    private val letterSpacingNormal: TextUnit = (-0.78).sp
    private val letterSpacingWide: TextUnit = 0.18.sp

    /**
     * These multiply the font size to give the line height: largeTitle is 34sp × 1.10 = 37.4sp and
     * body is 17sp × 1.40 = 23.8sp.
     */
    private const val lineHeightTight = 1.10f
    private const val lineHeightNormal = 1.22f
    private const val lineHeightRelaxed = 1.40f
    private const val lineHeightLoose = 1.50f
    /**
     * Must stay declared above the style properties, because object initializers run top to bottom
     * and the first buildStyle calls read this field.
     */
    private var currentFontFamily: FontFamily = FontFamily.Default

    // Line height is derived from the font size so it scales with it.
    private fun buildStyle(
        weight: FontWeight,
        fontSize: TextUnit,
        lineHeightMultiplier: Float,
        letterSpacing: TextUnit,
    ): TextStyle = TextStyle(
        fontFamily = currentFontFamily,
        fontSize = fontSize,
        fontWeight = weight,
        letterSpacing = letterSpacing,
        lineHeight = (fontSize.value * lineHeightMultiplier).sp,
    )

    // ── Composed text styles ──

    var largeTitle: TextStyle = buildStyle(FontWeight.Bold, fontXXXL, lineHeightTight, letterSpacingTight)
        private set
    var title: TextStyle = buildStyle(FontWeight.Bold, fontXXL, lineHeightNormal, letterSpacingNormal)
        private set
    var headline: TextStyle = buildStyle(FontWeight.Bold, fontLG, lineHeightNormal, letterSpacingNormal)
        private set
    var body: TextStyle = buildStyle(FontWeight.Normal, fontBase, lineHeightRelaxed, letterSpacingNormal)
        private set
    var bodyMedium: TextStyle = buildStyle(FontWeight.Medium, fontBase, lineHeightRelaxed, letterSpacingNormal)
        private set
    var caption: TextStyle = buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal)
        private set
    var smallCaption: TextStyle = buildStyle(FontWeight.Medium, fontXS, lineHeightRelaxed, letterSpacingNormal)
        private set
    var button: TextStyle = buildStyle(FontWeight.Medium, fontSM, lineHeightNormal, letterSpacingNormal)
        private set
    var stepLabel: TextStyle = buildStyle(FontWeight.Medium, fontXS, lineHeightNormal, letterSpacingWide)
        private set
    var stepTitle: TextStyle = buildStyle(FontWeight.Bold, fontBase, lineHeightNormal, letterSpacingNormal)
        private set
    var link: TextStyle = buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal)
        private set

    /**
     * Repeats the initializers above one for one. A size, weight or spacing changed in only one
     * place would make that style look different before and after the first font change.
     */
    private fun rebuildStyles() {
        largeTitle = buildStyle(FontWeight.Bold, fontXXXL, lineHeightTight, letterSpacingTight)
        title = buildStyle(FontWeight.Bold, fontXXL, lineHeightNormal, letterSpacingNormal)
        headline = buildStyle(FontWeight.Bold, fontLG, lineHeightNormal, letterSpacingNormal)
        body = buildStyle(FontWeight.Normal, fontBase, lineHeightRelaxed, letterSpacingNormal)
        bodyMedium = buildStyle(FontWeight.Medium, fontBase, lineHeightRelaxed, letterSpacingNormal)
        caption = buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal)
        smallCaption = buildStyle(FontWeight.Medium, fontXS, lineHeightRelaxed, letterSpacingNormal)
        button = buildStyle(FontWeight.Medium, fontSM, lineHeightNormal, letterSpacingNormal)
        stepLabel = buildStyle(FontWeight.Medium, fontXS, lineHeightNormal, letterSpacingWide)
        stepTitle = buildStyle(FontWeight.Bold, fontBase, lineHeightNormal, letterSpacingNormal)
        link = buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal)
    }

    fun resetFont() {
        currentFontFamily = FontFamily.Default
        rebuildStyles()
    }

    /**
     * A null argument falls back to the platform default, giving the same result as resetFont. The
     * styles are plain properties, not Compose state, so text that is already composed keeps the
     * old family until it recomposes and reads them again.
     */
    fun setFontFamily(fontFamily: FontFamily?) {
        currentFontFamily = fontFamily ?: FontFamily.Default
        rebuildStyles()
    }
}
