/*
 * Turns a list of features into a rounded minute estimate and shows it with an icon and text in a
 * pill-shaped outlined row. Durations come from a fixed per-feature table with a fallback for
 * unlisted features, and the colours come from ThemeManager.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import kotlin.math.max
import kotlin.math.roundToInt

import me.didit.sdk.R
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** Estimated duration in seconds for a feature that has no entry in [STEP_SECONDS]. */
private const val DEFAULT_STEP_SECONDS = 30

/** Estimated duration in seconds per feature. */
private val STEP_SECONDS: Map<FeatureType, Int> = mapOf(
    FeatureType.ID_VERIFICATION to 20,
    FeatureType.NFC to 15,
    FeatureType.LIVENESS to 8,
    FeatureType.FACE to 8,
    FeatureType.FACE_MATCH to 5,
    FeatureType.AGE_ESTIMATION to 8,
    FeatureType.PROOF_OF_ADDRESS to 15,
    FeatureType.EMAIL to 20,
    FeatureType.EMAIL_VERIFICATION to 20,
    FeatureType.PHONE to 25,
    FeatureType.PHONE_VERIFICATION to 25,
    FeatureType.QUESTIONNAIRE to 40,
    FeatureType.AML to 2,
    FeatureType.KYB_REGISTRY to 60,
    FeatureType.KYB_COMPANY_AML to 2,
    FeatureType.KYB_DOCUMENTS to 60,
    FeatureType.KYB_KEY_PEOPLE to 45,
)

/**
 * Shows the estimated time for the given features in minutes:
 * the summed seconds divided by 60, rounded, and at least 1.
 */
@Composable
internal fun EstimatedTimeBadge(
    features: List<FeatureType>,
    modifier: Modifier = Modifier,
) {
    // Nothing is drawn for an empty list, so the badge never shows a zero estimate.
    if (features.isEmpty()) return

    // Example: ID_VERIFICATION, LIVENESS and one unlisted feature sum to 20+8+30 = 58 seconds.
    val totalSeconds = features.sumOf { STEP_SECONDS[it] ?: DEFAULT_STEP_SECONDS }
    // Division is done in Double so roundToInt rounds to the nearest minute rather than
    // truncating: 58 s gives 0.97, rounded to 1, and 90 s gives 1.5, rounded to 2. The floor of 1
    // covers short flows such as a single AML step at 2 s.
    val minutes = max(1, (totalSeconds / 60.0).roundToInt())

    val shape = CircleShape
    Row(
        modifier = modifier
            .border(width = 1.dp, color = ThemeManager.secondary.copy(alpha = 0.15f), shape = shape)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so accessibility services read only the text next
        // to it.
        Icon(
            painter = painterResource(R.drawable.ic_estimated_time),
            contentDescription = null,
            tint = ThemeManager.secondary,
            modifier = Modifier.size(14.dp),
        )
        Text(
            text = stringResource(R.string.start_estimated_time, minutes),
            style = DiditTypography.smallCaption,
            color = ThemeManager.secondary,
        )
    }
}
