package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.theme.DiditDimensions

/**
 * Shared features list.
 *
 * Renders a vertical progress bar on the left, filled to the middle of the row at
 * [currentIndex], and one [FeatureStepRow] per feature on the right. Rows up to and
 * including [currentIndex] are shown as active. [isBig] selects the larger row size
 * and spacing.
 */
@Composable
fun FeatureStepsList(
    features: List<FeatureType>,
    currentIndex: Int,
    isBig: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The fill ends at the middle of the current row. With 3 features and currentIndex 1, step is
    // 1/3 and progress is 1/6 + 1/3 = 0.5. An empty list gives 0.
    val totalP = if (features.isEmpty()) {
        0f
    } else {
        val step = 1f / features.size
        step / 2 + currentIndex * step
    }
    val progressWidth = if (isBig) 24f else 20f
    val progressGap = if (isBig) DiditDimensions.spacingXL else DiditDimensions.spacingLG
    // One 20 or 24 unit per row, plus the same gap the Column puts between rows, plus 8. With 3
    // small rows that is 60 + 2 × spacingLG + 8.
    val progressHeight = if (features.isEmpty()) {
        0f
    } else {
        (features.size * progressWidth) + (progressGap.value * (features.size - 1).coerceAtLeast(0)) + 8f
    }

    Row(
        modifier = modifier
            .padding(horizontal = DiditDimensions.spacingLG)
            .padding(vertical = DiditDimensions.spacingLG),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        verticalAlignment = Alignment.Top,
    ) {
        VerticalProgressBar(
            progress = totalP,
            height = progressHeight.dp,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(progressGap),
        ) {
            // A currentIndex past the last index marks every row active.
            features.forEachIndexed { index, type ->
                FeatureStepRow(
                    feature = type,
                    isActive = index <= currentIndex,
                    isBig = isBig,
                )
            }
        }
    }
}
