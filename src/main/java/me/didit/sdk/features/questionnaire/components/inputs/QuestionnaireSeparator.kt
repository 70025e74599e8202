package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

// Divider between questions: surface2 at half opacity, with spacingMD above and below.
@Composable
fun QuestionnaireSeparator(modifier: Modifier = Modifier) {
    // Padding is appended to the caller's modifier, so the vertical spacing adds to whatever the
    // caller passed.
    HorizontalDivider(
        modifier = modifier.padding(vertical = DiditDimensions.spacingMD),
        color = ThemeManager.surface2.copy(alpha = 0.5f),
    )
}
