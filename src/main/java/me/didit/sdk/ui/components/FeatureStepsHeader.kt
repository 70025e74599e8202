package me.didit.sdk.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Step-based header: a back button, a horizontal progress bar and a close button in one row.
 *
 * - Back / Close: 20dp icons tinted with [ThemeManager.primary]. When the corresponding action
 *   is null, a 20dp-wide spacer takes its place so the progress bar keeps its position.
 * - Progress: [HorizontalProgressBar] filling the remaining width, or an empty weighted spacer
 *   when [ThemeManager.hideProgressBar] is true.
 *
 * Nothing is rendered when the progress bar is hidden and neither action is supplied.
 */
@Composable
internal fun FeatureStepsHeader(
    currentStep: Int,
    totalSteps: Int,
    onBack: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // With no bar and no actions the row would hold only two fixed spacers, so the header is
    // skipped and takes no height.
    if (ThemeManager.hideProgressBar && onBack == null && onClose == null) return

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(36.dp)
            .padding(horizontal = DiditDimensions.spacingXL)
            .padding(top = DiditDimensions.spacingXS),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = ThemeManager.primary,
                modifier = Modifier
                    .size(20.dp)
                    .clickable { onBack() },
            )
        } else {
            // Keeps the bar's start edge fixed whether or not a back action is given.
            Spacer(modifier = Modifier.width(20.dp))
        }

        // The progress bar (or an empty spacer when it is hidden) takes the remaining width.
        if (ThemeManager.hideProgressBar) {
            // Still weighted so the close button stays at the trailing edge.
            Spacer(modifier = Modifier.weight(1f))
        } else {
            // When totalSteps is not positive the bar emits nothing, its weight is never applied,
            // and the close button sits right after the back slot instead of at the trailing edge.
            HorizontalProgressBar(
                currentStep = currentStep,
                totalSteps = totalSteps,
                modifier = Modifier.weight(1f),
            )
        }

        if (onClose != null) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Close",
                tint = ThemeManager.primary,
                modifier = Modifier
                    .size(20.dp)
                    .clickable { onClose() },
            )
        } else {
            // Mirrors the back slot so the bar keeps the same width either way.
            Spacer(modifier = Modifier.width(20.dp))
        }
    }
}
