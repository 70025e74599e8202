/*
 * Builds a Material 3 color scheme and typography on each composition, then wraps the given
 * content in MaterialTheme and a layout-direction provider chosen from the SDK language. Most
 * colors come from ThemeManager, the error roles from DiditColors and the text styles from
 * DiditTypography. Material roles reuse a few source colors, so one source color feeds several
 * roles.
 */
package me.didit.sdk.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.localization.SupportedLanguage

/**
 * Theme wrapper composable that provides Material 3 theming to all SDK screens.
 * Colors come from [ThemeManager] and [DiditColors], text styles from [DiditTypography].
 */
@Composable
fun DiditTheme(content: @Composable () -> Unit) {
    // The roles are listed explicitly rather than taken from a preset scheme, and nothing is
    // remembered, so the scheme is rebuilt on every recomposition. Tints come from alpha:
    // primaryContainer is button1 at 15% opacity and scrim is onBackground at 32%.
    val colorScheme = ColorScheme(
        primary = ThemeManager.button1,
        onPrimary = ThemeManager.buttonText1,
        primaryContainer = ThemeManager.button1.copy(alpha = 0.15f),
        onPrimaryContainer = ThemeManager.button1,
        secondary = ThemeManager.button2,
        onSecondary = ThemeManager.buttonText2,
        secondaryContainer = ThemeManager.button2,
        onSecondaryContainer = ThemeManager.buttonText2,
        tertiary = ThemeManager.button1,
        onTertiary = ThemeManager.buttonText1,
        tertiaryContainer = ThemeManager.surface2,
        onTertiaryContainer = ThemeManager.onBackground,
        background = ThemeManager.background,
        onBackground = ThemeManager.onBackground,
        surface = ThemeManager.background,
        onSurface = ThemeManager.onBackground,
        surfaceVariant = ThemeManager.surface2,
        onSurfaceVariant = ThemeManager.onBackground,
        surfaceTint = ThemeManager.background,
        surfaceBright = ThemeManager.background,
        surfaceDim = ThemeManager.background,
        surfaceContainerLowest = ThemeManager.background,
        surfaceContainerLow = ThemeManager.surface2,
        surfaceContainer = ThemeManager.surface2,
        surfaceContainerHigh = ThemeManager.background,
        surfaceContainerHighest = ThemeManager.background,
        error = DiditColors.error,
        onError = DiditColors.buttonText1,
        errorContainer = DiditColors.error.copy(alpha = 0.1f),
        onErrorContainer = DiditColors.error,
        outline = ThemeManager.secondary,
        outlineVariant = ThemeManager.surface2,
        scrim = ThemeManager.onBackground.copy(alpha = 0.32f),
        inverseSurface = ThemeManager.onBackground,
        inverseOnSurface = ThemeManager.background,
        inversePrimary = ThemeManager.buttonText1,
    )

    // Several Material slots share one style. title fills displayMedium, headlineLarge and
    // titleLarge, and smallCaption fills both bodySmall and labelSmall, so editing one
    // DiditTypography style changes every slot mapped to it.
    val typography = Typography(
        displayLarge = DiditTypography.largeTitle,
        displayMedium = DiditTypography.title,
        displaySmall = DiditTypography.headline,
        headlineLarge = DiditTypography.title,
        headlineMedium = DiditTypography.headline,
        headlineSmall = DiditTypography.bodyMedium,
        titleLarge = DiditTypography.title,
        titleMedium = DiditTypography.headline,
        titleSmall = DiditTypography.stepTitle,
        bodyLarge = DiditTypography.body,
        bodyMedium = DiditTypography.caption,
        bodySmall = DiditTypography.smallCaption,
        labelLarge = DiditTypography.button,
        labelMedium = DiditTypography.stepLabel,
        labelSmall = DiditTypography.smallCaption,
    )

    // Resolve layout direction for RTL support.
    // Uses the SDK language setting, falling back to the device locale.
    // CompositionLocalProvider overrides LocalLayoutDirection for the whole content tree.
    val language = DiditSdk.configuration?.languageLocale
        ?: SupportedLanguage.fromDeviceLocale()
    // Only isRtl decides the direction. A language whose isRtl is true gives Rtl, which mirrors
    // Start and End alignment and padding inside content.
    val layoutDirection = if (language.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr

    // Shapes are not passed, so MaterialTheme keeps its default shapes while providing these
    // colors and text styles.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = typography,
    ) {
        CompositionLocalProvider(
            LocalLayoutDirection provides layoutDirection,
        ) {
            // content runs inside both providers, so every screen passed in reads these colors,
            // text styles and direction.
            content()
        }
    }
}
