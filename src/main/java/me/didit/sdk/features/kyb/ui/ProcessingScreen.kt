/*
 * Shows a waiting screen for a business-verification step while it repeatedly asks the coordinator
 * to advance the company AML check. ProcessingScreen starts a polling coroutine tied to its own
 * time in composition. It then lays out a step header, a large spinner, a title and description,
 * and one in-progress check row drawn by VerificationCheckItem. Nothing in this file navigates, so
 * leaving this screen depends on the coordinator or on onClose.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.delay
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun ProcessingScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null
) {
    // Poll the company AML status every 3 seconds while this screen is shown
    LaunchedEffect(Unit) {
        // The first call comes only after this wait, not on entry. The loop has no exit and ends
        // only when the effect's coroutine is cancelled, which happens when this composable leaves
        // composition. Because the key is Unit, recomposition does not restart the effect, so the
        // loop keeps using the coordinator it captured at first composition.
        delay(3000)
        while (true) {
            coordinator.pollCompanyAmlAdvance()
            // This wait starts only after pollCompanyAmlAdvance returns, so a slow call makes the
            // gap between calls longer than 3 seconds.
            delay(3000)
        }
    }

    ScreenContainer(
        modifier = Modifier.fillMaxSize().padding(horizontal = DiditDimensions.spacingXL)
    ) {
        FeatureStepsHeader(currentStep = currentStep, totalSteps = totalSteps, onClose = onClose)

        Spacer(modifier = Modifier.height(DiditDimensions.spacingXXXL))

        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG)
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(DiditDimensions.iconHuge),
                color = ThemeManager.panel,
                strokeWidth = DiditDimensions.spacingXXS
            )

            Text(
                text = stringResource(R.string.kyb_processing_title),
                style = DiditTypography.title,
                color = ThemeManager.primary,
                textAlign = TextAlign.Center
            )

            Text(
                text = stringResource(R.string.kyb_processing_description),
                style = DiditTypography.body,
                color = ThemeManager.secondary,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // isChecking is always true here, so this row always shows its small spinner and never
            // shows a finished state.
            VerificationCheckItem(
                text = stringResource(R.string.kyb_processing_check_company),
                isChecking = true
            )
        }

        // The weighted spacer fills the space left in the container, which pushes the powered-by
        // footer to the bottom.
        Spacer(modifier = Modifier.weight(1f))

        PoweredByView(modifier = Modifier.fillMaxWidth())
        Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
    }
}

@Composable
private fun VerificationCheckItem(
    text: String,
    isChecking: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = DiditDimensions.spacingXS),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When isChecking is false, the row holds only the text and leaves no empty slot for the
        // spinner, so the text starts at the row's leading edge.
        if (isChecking) {
            CircularProgressIndicator(
                modifier = Modifier.size(DiditDimensions.iconSmall),
                color = ThemeManager.panel,
                strokeWidth = DiditDimensions.spacingXXS
            )
        }

        Text(
            text = text,
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )
    }
}
