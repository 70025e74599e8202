/*
 * Shows the closing screen of a verification session, with a logo at the top, a result block in
 * the middle and a continue button at the bottom. StatusIndicator turns the given SessionStatus
 * into an icon variant and a title and description pair taken from string resources. BottomSection
 * only hands onDone to the button. No state is kept, so every recomposition rebuilds the whole
 * screen from status alone.
 */
package me.didit.sdk.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import me.didit.sdk.R
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.ui.components.AppLogo
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ResultIcon
import me.didit.sdk.ui.components.ResultIconVariant
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Verification done screen.
 * Supports multiple SessionStatus values for different UI.
 */

@Composable
fun VerificationDoneScreen(
    status: SessionStatus,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ScreenContainer(modifier = modifier) {
        // Top — logo
        AppLogo(
            height = DiditDimensions.logoHeightLarge,
            coloredFallback = true,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = DiditDimensions.spacingXL),
        )

        // Center — status indicator
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // The surrounding Box has weight(1f), so it takes whatever height the logo and bottom
            // section leave free, and the indicator stays centred between them.
            StatusIndicator(status = status)
        }

        // Bottom — separator + button + powered by
        BottomSection(onDone = onDone)
    }
}

@Composable
private fun StatusIndicator(status: SessionStatus) {
    // Every status is listed here with no else branch, so this expression must stay exhaustive.
    // Any new status value has to be placed in one of the three icon groups.
    val variant = when (status) {
        SessionStatus.APPROVED  -> ResultIconVariant.SUCCESS
        SessionStatus.DECLINED,
        SessionStatus.EXPIRED,
        SessionStatus.ABANDONED,
        SessionStatus.KYC_EXPIRED -> ResultIconVariant.ERROR
        SessionStatus.IN_REVIEW,
        SessionStatus.PRE_REVIEW,
        SessionStatus.IN_PROGRESS,
        SessionStatus.NOT_STARTED,
        SessionStatus.RESUBMITTED,
        SessionStatus.AWAITING_USER -> ResultIconVariant.REVIEW
    }

    // The text groups differ from the icon groups. DECLINED gets its own text, while EXPIRED,
    // ABANDONED and KYC_EXPIRED share the expired text, yet all four show the ERROR icon. The else
    // branch covers every REVIEW status, so a new status would get the pending text without any
    // error.
    val (title, description) = when (status) {
        SessionStatus.APPROVED -> stringResource(R.string.done_approved_title) to stringResource(R.string.done_approved_description)
        SessionStatus.DECLINED -> stringResource(R.string.done_declined_title) to stringResource(R.string.done_declined_description)
        SessionStatus.EXPIRED,
        SessionStatus.ABANDONED,
        SessionStatus.KYC_EXPIRED -> stringResource(R.string.done_expired_title) to stringResource(R.string.done_expired_description)
        else -> stringResource(R.string.done_pending_title) to stringResource(R.string.done_pending_description)
    }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
    ) {
        // The icon, title and description are stacked in this order, with spacingXL between each.
        ResultIcon(variant = variant)

        Text(
            text = title,
            style = DiditTypography.title,
            color = ThemeManager.primary,
            textAlign = TextAlign.Center,
        )

        Text(
            text = description,
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = DiditDimensions.spacingMD),
        )
    }
}

@Composable
private fun BottomSection(onDone: () -> Unit) {
    // The two padding calls add up: spacingLG on both sides plus spacingLG underneath, with no top
    // padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DiditDimensions.spacingLG)
            .padding(bottom = DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ButtonSeparator()

        // Clicking the button calls onDone directly, and this screen adds no confirmation step.
        PrimaryButton(
            text = stringResource(R.string.done_continue),
            onClick = onDone,
        )

        PoweredByView()
    }
}
