/*
 * Holds the SDK's current theme as Compose snapshot state inside a process-wide singleton, so any
 * composable that reads one of its getters recomposes when that value changes. Data moves one way:
 * applyWhiteLabel or reset call the private setters, the setters write the private MutableState
 * holders, and the public getters read them back. applyWhiteLabel maps a WhiteLabelConfig onto the
 * fields, using the DiditColors default as each color's fallback. reset, which a null config also
 * reaches, writes the same values the holders start with. The page background is also flattened
 * over white by opaquePageBackground.
 */
package me.didit.sdk.ui.theme

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import me.didit.sdk.models.session.WhiteLabelConfig

/**
 * Observable theme values: `applyWhiteLabel`, `reset`, and the color and dimension getters.
 */
object ThemeManager {

    /**
     * Each holder is a Compose MutableState, and its initial value must match what reset writes,
     * because reset is the only path back to defaults after applyWhiteLabel has run.
     */
    private val _backgroundState = mutableStateOf(DiditColors.background)
    private val _onBackgroundState = mutableStateOf(DiditColors.onBackground)
    private val _primaryState = mutableStateOf(DiditColors.primary)
    private val _secondaryState = mutableStateOf(DiditColors.secondary)
    private val _button1State = mutableStateOf(DiditColors.button1)
    private val _button2State = mutableStateOf(DiditColors.button2)
    private val _buttonText1State = mutableStateOf(DiditColors.buttonText1)
    private val _buttonText2State = mutableStateOf(DiditColors.buttonText2)
    private val _panelState = mutableStateOf(DiditColors.panel)
    private val _panel10State = mutableStateOf(DiditColors.panel10)
    private val _onPanel1State = mutableStateOf(DiditColors.onPanel1)
    private val _onPanel2State = mutableStateOf(DiditColors.onPanel2)
    private val _pillTextState = mutableStateOf(DiditColors.pillText)
    private val _radiusButtonState = mutableStateOf(DiditDimensions.radiusButton)
    private val _radiusPanelState = mutableStateOf(DiditDimensions.radiusPanel)
    /**
     * These three nullable strings start as null, and reset sets them back to null.
     */
    private val _appNameState = mutableStateOf<String?>(null)
    private val _logoUrlState = mutableStateOf<String?>(null)
    private val _privacyPolicyUrlState = mutableStateOf<String?>(null)
    private val _skipWelcomeScreenState = mutableStateOf(false)
    private val _hideProgressBarState = mutableStateOf(false)
    /**
     * The "Inter" literal appears again in reset, so the two must be changed together.
     */
    private val _fontFamilyState = mutableStateOf("Inter")

    /**
     * Getters read .value on every access instead of caching it, so a composable that calls them
     * during composition is subscribed and recomposes after the next setter write.
     */
    val background: Color get() = _backgroundState.value
    val onBackground: Color get() = _onBackgroundState.value
    val primary: Color get() = _primaryState.value
    val secondary: Color get() = _secondaryState.value
    val button1: Color get() = _button1State.value
    val button2: Color get() = _button2State.value
    val buttonText1: Color get() = _buttonText1State.value
    val buttonText2: Color get() = _buttonText2State.value
    val panel: Color get() = _panelState.value
    val panel10: Color get() = _panel10State.value
    val onPanel1: Color get() = _onPanel1State.value
    val onPanel2: Color get() = _onPanel2State.value
    val pillText: Color get() = _pillTextState.value
    val radiusButton: Dp get() = _radiusButtonState.value
    val radiusPanel: Dp get() = _radiusPanelState.value
    val appName: String? get() = _appNameState.value
    val logoUrl: String? get() = _logoUrlState.value
    val privacyPolicyUrl: String? get() = _privacyPolicyUrlState.value
    val skipWelcomeScreen: Boolean get() = _skipWelcomeScreenState.value
    val hideProgressBar: Boolean get() = _hideProgressBarState.value
    val fontFamily: String get() = _fontFamilyState.value

    /** Placeholder color: [pillText] at 50% alpha. */
    val placeholder: Color get() = pillText.copy(alpha = 0.50f)

    /** Alias for [onPanel1]. */
    val surface1: Color get() = onPanel1

    /** Alias for [onPanel2]. */
    val surface2: Color get() = onPanel2

    /** Applies [WhiteLabelConfig] overrides; pass null to reset to [DiditColors] defaults. */
    fun applyWhiteLabel(config: WhiteLabelConfig?) {
        // A null config clears any branding applied earlier, rather than leaving the current
        // values in place.
        if (config == null) {
            reset()
            return
        }
        // Each color hands its DiditColors default to toColor as the fallback. The background is
        // then made opaque, so a translucent configured value still yields a solid page.
        setBackground(config.colorBackground.toColor(DiditColors.background).opaquePageBackground())
        setOnBackground(config.colorOnBackground.toColor(DiditColors.onBackground))
        setPrimary(config.colorPrimary.toColor(DiditColors.primary))
        setSecondary(config.colorSecondary.toColor(DiditColors.secondary))
        setButton1(config.colorButton1.toColor(DiditColors.button1))
        setButton2(config.colorButton2.toColor(DiditColors.button2))
        setButtonText1(config.colorButtonText1.toColor(DiditColors.buttonText1))
        setButtonText2(config.colorButtonText2.toColor(DiditColors.buttonText2))
        setPanel(config.colorPanel.toColor(DiditColors.panel))
        setPanel10(config.colorPanel10.toColor(DiditColors.panel10))
        setOnPanel1(config.colorOnPanel1.toColor(DiditColors.onPanel1))
        setOnPanel2(config.colorOnPanel2.toColor(DiditColors.onPanel2))
        setPillText(config.colorPillText.toColor(DiditColors.pillText))
        // Radii are taken from the config as raw numbers and converted with .dp, with no fallback
        // default as the colors have.
        setRadiusButton(config.borderRadiusButtons.dp)
        setRadiusPanel(config.borderRadiusPanel.dp)
        // Strings and flags are written exactly as given, with no fallback, so each one replaces
        // whatever an earlier call had set.
        setAppName(config.appName)
        setLogoUrl(config.logoUrl)
        setPrivacyPolicyUrl(config.privacyPolicyUrl)
        setSkipWelcomeScreen(config.skipWelcomeScreen)
        setHideProgressBar(config.hideProgressBar)
        setFontFamily(config.fontFamily)
    }

    /**
     * Writes every field with the same values as the field initializers, so afterwards the object
     * matches its initial state.
     */
    fun reset() {
        setBackground(DiditColors.background)
        setOnBackground(DiditColors.onBackground)
        setPrimary(DiditColors.primary)
        setSecondary(DiditColors.secondary)
        setButton1(DiditColors.button1)
        setButton2(DiditColors.button2)
        setButtonText1(DiditColors.buttonText1)
        setButtonText2(DiditColors.buttonText2)
        setPanel(DiditColors.panel)
        setPanel10(DiditColors.panel10)
        setOnPanel1(DiditColors.onPanel1)
        setOnPanel2(DiditColors.onPanel2)
        setPillText(DiditColors.pillText)
        setRadiusButton(DiditDimensions.radiusButton)
        setRadiusPanel(DiditDimensions.radiusPanel)
        setAppName(null)
        setLogoUrl(null)
        setPrivacyPolicyUrl(null)
        setSkipWelcomeScreen(false)
        setHideProgressBar(false)
        setFontFamily("Inter")
    }

    /**
     * The setters are private, so state can change only through applyWhiteLabel and reset, and
     * each setter does a single MutableState assignment.
     */
    private fun setBackground(c: Color) { _backgroundState.value = c }
    private fun setOnBackground(c: Color) { _onBackgroundState.value = c }
    private fun setPrimary(c: Color) { _primaryState.value = c }
    private fun setSecondary(c: Color) { _secondaryState.value = c }
    private fun setButton1(c: Color) { _button1State.value = c }
    private fun setButton2(c: Color) { _button2State.value = c }
    private fun setButtonText1(c: Color) { _buttonText1State.value = c }
    private fun setButtonText2(c: Color) { _buttonText2State.value = c }
    private fun setPanel(c: Color) { _panelState.value = c }
    private fun setPanel10(c: Color) { _panel10State.value = c }
    private fun setOnPanel1(c: Color) { _onPanel1State.value = c }
    private fun setOnPanel2(c: Color) { _onPanel2State.value = c }
    private fun setPillText(c: Color) { _pillTextState.value = c }
    private fun setRadiusButton(v: Dp) { _radiusButtonState.value = v }
    private fun setRadiusPanel(v: Dp) { _radiusPanelState.value = v }
    private fun setAppName(v: String?) { _appNameState.value = v }
    private fun setLogoUrl(v: String?) { _logoUrlState.value = v }
    private fun setPrivacyPolicyUrl(v: String?) { _privacyPolicyUrlState.value = v }
    private fun setSkipWelcomeScreen(v: Boolean) { _skipWelcomeScreenState.value = v }
    private fun setHideProgressBar(v: Boolean) { _hideProgressBarState.value = v }
    private fun setFontFamily(v: String) { _fontFamilyState.value = v }
}

/** Composites a translucent color over white so the page background is fully opaque. */
private fun Color.opaquePageBackground(): Color {
    // A color whose alpha is already 1 or more is returned unchanged.
    if (alpha >= 1f) return this
    // This is a source-over blend against white on one channel: c·a + 1·(1−a). For example, red
    // 0.2 at alpha 0.5 gives 0.2·0.5 + 0.5 = 0.6, and alpha 0 gives pure white.
    fun blend(c: Float): Float = c * alpha + 1f * (1f - alpha)
    // Alpha is fixed at 1, so the result is always fully opaque.
    return Color(blend(red), blend(green), blend(blue), 1f)
}
