/*
 * Renders a full-screen verification error with a logo at the top, a centered error indicator in
 * the middle and a column of actions at the bottom. The `ErrorConfig` supplies the title and
 * description, and decides whether a retry action appears. `VerificationErrorScreen` stacks the
 * three parts and hands `onRetry` and `onExit` unchanged to the buttons in `BottomSection`. The
 * screen holds no state, so the caller owns what retrying or exiting does.
 */
package me.didit.sdk.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import me.didit.sdk.R
import me.didit.sdk.ui.components.AppLogo
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.flow.ErrorConfig
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun VerificationErrorScreen(
    errorConfig: ErrorConfig,
    onRetry: () -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier.Companion
) {
    // The children use `align` and `weight`, so the container lays them out as a vertical column
    // in order: logo, indicator box, bottom section.
    ScreenContainer(modifier = modifier) {
        AppLogo(
            Modifier.Companion
                .align(Alignment.Companion.CenterHorizontally)
                .padding(top = DiditDimensions.spacingXL),
            DiditDimensions.logoHeightLarge,
            true
        )

        // Error Indicator at Center
        Box(
            modifier = Modifier.Companion.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Companion.Center
        ) {
            // The enclosing box has `weight(1f)`, so it takes all the height the logo and bottom
            // section leave over and centers the indicator in that gap; without the weight the
            // buttons would move up under the text.
            ErrorIndicator(config = errorConfig)
        }

        BottomSection(
            config = errorConfig,
            onRetry = onRetry,
            onExit = onExit
        )
    }
}

@Composable
private fun ErrorIndicator(config: ErrorConfig) {
    Column(
        horizontalAlignment = Alignment.Companion.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL)
    ) {
        // Custom error indicator with scan frame and X
        ScanFrameWithErrorIcon()

        // The title uses the primary color and the description the secondary one, and both are
        // centered so wrapped lines stay balanced.
        Text(
            text = config.title,
            style = DiditTypography.title,
            color = ThemeManager.primary,
            textAlign = TextAlign.Companion.Center
        )

        // Horizontal padding keeps a long description from running to the screen edges when it
        // wraps.
        Text(
            text = config.description,
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Companion.Center,
            modifier = Modifier.Companion.padding(horizontal = DiditDimensions.spacingMD)
        )
    }
}

@Composable
private fun ScanFrameWithErrorIcon() {
    // The X is 50dp inside a 100dp frame, so it fills half the frame's width, and the centered
    // `Box` keeps it in the middle.
    val frameSize = 100.dp
    val errorIconSize = 50.dp

    Box(
        modifier = Modifier.Companion.size(frameSize),
        contentAlignment = Alignment.Companion.Center
    ) {
        // Scan frame
        Icon(
            painter = painterResource(R.drawable.ic_scan_frame),
            contentDescription = null,
            modifier = Modifier.Companion.size(frameSize),
            tint = DiditColors.error
        )

        // Error X icon
        Icon(
            painter = painterResource(R.drawable.ic_close),
            contentDescription = "Error",
            modifier = Modifier.Companion.size(errorIconSize),
            tint = DiditColors.error
        )
    }
}

@Composable
private fun BottomSection(
    config: ErrorConfig,
    onRetry: () -> Unit,
    onExit: () -> Unit
) {
    Column(
        modifier = Modifier.Companion
            .fillMaxWidth()
            .padding(horizontal = DiditDimensions.spacingLG)
            .padding(bottom = DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.Companion.CenterHorizontally
    ) {
        // The retry button appears only when the config allows it, while Cancel is always shown so
        // every error leaves the user a way out.
        if (config.isRetryable) {
            PrimaryButton(
                text = "Try Again",
                onClick = onRetry
            )
        }

        SecondaryButton(
            text = "Cancel",
            onClick = onExit
        )

        // This adds a small gap on top of the column's own spacing before the footer.
        Spacer(modifier = Modifier.Companion.height(DiditDimensions.spacingSM))
        PoweredByView()
    }
}
