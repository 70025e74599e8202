/*
 * Renders the three end states of the wallet ownership flow (failure, expiry and completion) as
 * full screens. Each public composable only picks an icon, a tint, a title, a message and a
 * footer, and passes them to TerminalScaffold, which owns all layout. Failure and completion each
 * put one button in the footer, and that button calls the caller's callback. Expiry passes an
 * empty footer, so it offers no action. No state is held here, and what happens after a press is
 * left to the callbacks.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.didit.sdk.R
import me.didit.sdk.ui.components.AppLogo
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The title is a fixed string resource, while the message is whatever text the caller supplies.
 * The retry button only forwards to onRetry.
 */
@Composable
fun WalletOwnershipFailureScreen(
    message: String,
    onRetry: () -> Unit,
) {
    TerminalScaffold(
        iconRes = R.drawable.ic_close,
        tint = DiditColors.error,
        title = stringResource(R.string.wallet_ownership_error_description),
        message = message,
        footer = {
            SecondaryButton(
                text = stringResource(R.string.wallet_ownership_error_retry),
                onClick = onRetry,
                modifier = Modifier.fillMaxWidth(),
            )
        },
    )
}

/**
 * Takes no parameters, so every expired session shows the same text and has no button. Only the
 * branding stays at the bottom.
 */
@Composable
fun WalletOwnershipExpiredScreen() {
    TerminalScaffold(
        iconRes = R.drawable.ic_close,
        tint = DiditColors.error,
        title = stringResource(R.string.wallet_ownership_expired_title),
        message = stringResource(R.string.wallet_ownership_expired_description),
        footer = {},
    )
}

/**
 * hasCallback only changes the message text: true selects the redirecting string and false selects
 * the plain success description. The continue button is shown in both cases.
 */
@Composable
fun WalletOwnershipCompletionScreen(
    hasCallback: Boolean,
    onContinue: () -> Unit,
) {
    TerminalScaffold(
        iconRes = R.drawable.ic_check,
        tint = DiditColors.success,
        title = stringResource(R.string.wallet_ownership_success_title),
        message = stringResource(
            if (hasCallback) R.string.wallet_ownership_success_redirecting
            else R.string.wallet_ownership_success_description
        ),
        footer = {
            PrimaryButton(
                text = stringResource(R.string.wallet_ownership_success_continue),
                onClick = onContinue,
                modifier = Modifier.fillMaxWidth(),
            )
        },
    )
}

// Shared layout: logo on top, tinted status icon with title and message centered, footer and branding at the bottom.
@Composable
private fun TerminalScaffold(
    iconRes: Int,
    tint: Color,
    title: String,
    message: String,
    footer: @Composable () -> Unit,
) {
    // The content lambda is a column scope, which is why weight and align can be used on the
    // children below.
    ScreenContainer {
        AppLogo(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = DiditDimensions.spacingXL),
        )
        // This spacer and the one after the middle column both have weight 1f, so they split the
        // leftover height equally. That keeps the icon, title and message vertically centered
        // between the logo and the footer.
        Spacer(modifier = Modifier.weight(1f))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The Box stacks its children in order. The 100dp scan frame is drawn first and the
            // 50dp status icon is drawn centered on top of it.
            Box(
                contentAlignment = Alignment.Center,
            ) {
                // Both images get the same tint, so the frame and the icon always share the status
                // color, such as red for an error or green for success.
                Image(
                    painter = painterResource(R.drawable.ic_scan_frame),
                    contentDescription = null,
                    modifier = Modifier.size(100.dp),
                    colorFilter = ColorFilter.tint(tint),
                )
                Image(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(50.dp),
                    colorFilter = ColorFilter.tint(tint),
                )
            }
            // The title uses the theme's primary color, not the status tint. Only the icon carries
            // the status color.
            Text(
                text = title,
                color = ThemeManager.primary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = message,
                color = ThemeManager.secondary,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(modifier = Modifier.weight(1f))
        // The bottom padding is added on top of the horizontal padding, which keeps the buttons
        // clear of the screen edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DiditDimensions.spacingLG)
                .padding(bottom = DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Drawn before the branding. With an empty footer, spacedBy places no gap before
            // PoweredByView, because nothing is emitted there.
            footer()
            PoweredByView()
        }
    }
}
