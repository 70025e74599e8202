/*
 * Holds the colors, corner radii, font, branding links and screen-flow flags used to style a
 * session, and builds them in one of two ways: a fixed set of defaults, or a conversion from a raw
 * customization object whose fields may all be null. Both paths take their fallbacks from the same
 * private constants, so a field missing from the raw data ends up equal to its value in default().
 * Fields that stay nullable here, such as the URLs, app name, callback seconds and login flag, are
 * passed through as null instead of being filled in.
 */
package me.didit.sdk.models.session

/**
 * Every constructor parameter is required; callers get fully populated instances through default()
 * or from() instead of listing all fields themselves.
 */
data class WhiteLabelConfig(
    val borderRadiusButtons: Int,
    val borderRadiusPanel: Int,
    val colorBackground: String,
    val colorButtonText1: String,
    val colorButtonText2: String,
    val colorOnBackground: String,
    val colorOnPanel1: String,
    val colorOnPanel2: String,
    val colorPanel: String,
    val colorPanel10: String,
    val colorPrimary: String,
    val colorSecondary: String,
    val colorButton1: String,
    val colorButton2: String,
    val colorPillText: String,
    val fontFamily: String,
    val fontUrl: String?,
    val fontWeights: List<String>,
    val isActive: Boolean,
    val logoUrl: String?,
    val favicon: String?,
    val appName: String?,
    val privacyPolicyUrl: String?,
    val callbackSeconds: Int?,
    val skipWelcomeScreen: Boolean,
    val disableLoginWithDidit: Boolean?,
    val hideProgressBar: Boolean,
) {
    /**
     * These constants are shared by default() and from(), so changing one changes both the
     * no-config result and the fallback for a missing raw field.
     */
    companion object {
        private const val DEFAULT_BORDER_RADIUS_BUTTONS = 12
        private const val DEFAULT_BORDER_RADIUS_PANEL = 10
        /**
         * Colors are kept as hex text such as "#fefefe"; this file stores them without parsing or
         * validating them.
         */
        private const val DEFAULT_COLOR_BACKGROUND = "#fefefe"
        private const val DEFAULT_COLOR_BUTTON_TEXT_1 = "#ffffff"
        private const val DEFAULT_COLOR_BUTTON_TEXT_2 = "#1a1a1a"
        private const val DEFAULT_COLOR_ON_BACKGROUND = "#191919"
        private const val DEFAULT_COLOR_ON_PANEL_1 = "#6e6e73"
        private const val DEFAULT_COLOR_ON_PANEL_2 = "#f8f8f8"
        private const val DEFAULT_COLOR_PANEL = "#2667ff"
        private const val DEFAULT_COLOR_PANEL_10 = "#191919"
        private const val DEFAULT_COLOR_PRIMARY = "#1a1a1a"
        private const val DEFAULT_COLOR_SECONDARY = "#9da1a1"
        private const val DEFAULT_COLOR_BUTTON_1 = "#2667ff"
        private const val DEFAULT_COLOR_BUTTON_2 = "#f8f8f8"
        private const val DEFAULT_COLOR_PILL_TEXT = "#111827"
        private const val DEFAULT_FONT_FAMILY = "Inter"

        /**
         * Gives isActive false, empty fontWeights and null for every optional link and name.
         * from(null) returns null rather than this, so a caller wanting a non-null config must
         * combine them, as in from(raw) ?: default().
         */
        fun default(): WhiteLabelConfig = WhiteLabelConfig(
            borderRadiusButtons = DEFAULT_BORDER_RADIUS_BUTTONS,
            borderRadiusPanel = DEFAULT_BORDER_RADIUS_PANEL,
            colorBackground = DEFAULT_COLOR_BACKGROUND,
            colorButtonText1 = DEFAULT_COLOR_BUTTON_TEXT_1,
            colorButtonText2 = DEFAULT_COLOR_BUTTON_TEXT_2,
            colorOnBackground = DEFAULT_COLOR_ON_BACKGROUND,
            colorOnPanel1 = DEFAULT_COLOR_ON_PANEL_1,
            colorOnPanel2 = DEFAULT_COLOR_ON_PANEL_2,
            colorPanel = DEFAULT_COLOR_PANEL,
            colorPanel10 = DEFAULT_COLOR_PANEL_10,
            colorPrimary = DEFAULT_COLOR_PRIMARY,
            colorSecondary = DEFAULT_COLOR_SECONDARY,
            colorButton1 = DEFAULT_COLOR_BUTTON_1,
            colorButton2 = DEFAULT_COLOR_BUTTON_2,
            colorPillText = DEFAULT_COLOR_PILL_TEXT,
            fontFamily = DEFAULT_FONT_FAMILY,
            fontUrl = null,
            fontWeights = emptyList(),
            isActive = false,
            logoUrl = null,
            favicon = null,
            appName = null,
            privacyPolicyUrl = null,
            callbackSeconds = null,
            skipWelcomeScreen = false,
            disableLoginWithDidit = null,
            hideProgressBar = false,
        )

        /**
         * Copies the raw object field by field. For example, a raw value with only colorPrimary
         * "#000000" set yields colorPrimary "#000000", colorBackground "#fefefe", fontFamily
         * "Inter", isActive false and appName null. logoUrl is read from the raw logoRectangular
         * field.
         */
        fun from(raw: WhiteLabelCustomizationRaw?): WhiteLabelConfig? {
            // A missing raw object gives null, not the defaults, so callers can tell "no
            // customization sent" apart from "customization with every field empty".
            val value = raw ?: return null

            // isActive, skipWelcomeScreen and hideProgressBar fall back to false, but
            // disableLoginWithDidit keeps null, so an unset value stays distinct from an explicit
            // false for that flag.
            return WhiteLabelConfig(
                borderRadiusButtons = value.borderRadiusButtons ?: DEFAULT_BORDER_RADIUS_BUTTONS,
                borderRadiusPanel = value.borderRadiusPanel ?: DEFAULT_BORDER_RADIUS_PANEL,
                colorBackground = value.colorBackground ?: DEFAULT_COLOR_BACKGROUND,
                colorButtonText1 = value.colorButtonText1 ?: DEFAULT_COLOR_BUTTON_TEXT_1,
                colorButtonText2 = value.colorButtonText2 ?: DEFAULT_COLOR_BUTTON_TEXT_2,
                colorOnBackground = value.colorOnBackground ?: DEFAULT_COLOR_ON_BACKGROUND,
                colorOnPanel1 = value.colorOnPanel1 ?: DEFAULT_COLOR_ON_PANEL_1,
                colorOnPanel2 = value.colorOnPanel2 ?: DEFAULT_COLOR_ON_PANEL_2,
                colorPanel = value.colorPanel ?: DEFAULT_COLOR_PANEL,
                colorPanel10 = value.colorPanel10 ?: DEFAULT_COLOR_PANEL_10,
                colorPrimary = value.colorPrimary ?: DEFAULT_COLOR_PRIMARY,
                colorSecondary = value.colorSecondary ?: DEFAULT_COLOR_SECONDARY,
                colorButton1 = value.colorButton1 ?: DEFAULT_COLOR_BUTTON_1,
                colorButton2 = value.colorButton2 ?: DEFAULT_COLOR_BUTTON_2,
                colorPillText = value.colorPillText ?: DEFAULT_COLOR_PILL_TEXT,
                fontFamily = value.fontFamily ?: DEFAULT_FONT_FAMILY,
                fontUrl = value.fontUrl,
                fontWeights = value.fontWeights ?: emptyList(),
                isActive = value.isActive ?: false,
                logoUrl = value.logoRectangular,
                favicon = value.favicon,
                // The public app name takes precedence over the internal one.
                appName = value.appPublicName ?: value.appName,
                privacyPolicyUrl = value.privacyPolicyUrl,
                callbackSeconds = value.callbackSeconds,
                skipWelcomeScreen = value.skipWelcomeScreen ?: false,
                disableLoginWithDidit = value.disableLoginWithDidit,
                hideProgressBar = value.hideProgressBar ?: false,
            )
        }
    }
}
