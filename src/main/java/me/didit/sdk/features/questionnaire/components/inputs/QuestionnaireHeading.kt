/*
 * Shows a question's title in bold headline style with the theme's primary color. Below it comes
 * the description in body style with the secondary color, but only when the description is neither
 * null nor empty. Both colors are read from ThemeManager each time the function composes.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun QuestionnaireHeading(
    question: QuestionnaireQuestion,
    modifier: Modifier = Modifier,
) {
    val primaryColor = ThemeManager.primary
    val secondaryColor = ThemeManager.secondary

    // The caller's modifier comes first, then full width and 16 dp of top padding are added.
    Column(
        modifier = modifier.fillMaxWidth().padding(top = 16.dp),
    ) {
        Text(
            text = question.title,
            color = primaryColor,
            style = DiditTypography.headline.copy(fontWeight = FontWeight.Bold),
        )
        // A null or empty description gives null, so neither spacer nor text is drawn; a
        // whitespace-only string such as " " is not empty and still shows.
        val description = question.description?.takeIf { it.isNotEmpty() }
        if (description != null) {
            // The 4 dp gap appears only with a description, so a title-only heading ends right
            // after the title.
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = description,
                color = secondaryColor,
                style = DiditTypography.body,
            )
        }
    }
}
