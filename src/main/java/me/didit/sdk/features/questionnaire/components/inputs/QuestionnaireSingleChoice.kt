/*
 * Renders a single-choice question as a column of tappable rows, one per choice, each showing the
 * label with a radio indicator at the end. It keeps no state of its own. A row is selected when
 * its choice.value equals selectedValue, and a tap reports that value through onValueChange. When
 * the selected choice has requiresTextInput set, a single-line text field appears under its row,
 * bound to additionalText and onAdditionalTextChange. Nothing changes on screen until the caller
 * passes the new values back in.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import me.didit.sdk.models.session.QuestionnaireQuestion

/**
 * Both the selection and the extra text are hoisted to the caller, which must update selectedValue
 * and additionalText from the two callbacks.
 */
@Composable
internal fun QuestionnaireSingleChoice(
    question: QuestionnaireQuestion,
    selectedValue: String,
    additionalText: String,
    onValueChange: (String) -> Unit,
    onAdditionalTextChange: (String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // If choices is null the column is left empty. Selection is matched by value alone, so two
        // choices with the same value would both show as selected.
        question.choices?.forEach { choice ->
            val isSelected = choice.value == selectedValue

            // The whole surface is clickable. Tapping an already selected row sends the same value
            // again, so a choice can never be deselected from here.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = DiditDimensions.spacingXS)
                    .clickable { onValueChange(choice.value) },
                shape = RoundedCornerShape(ThemeManager.radiusButton),
                color = ThemeManager.surface2,
            ) {
                Row(
                    modifier = Modifier
                        .padding(DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight makes the label take all the width that is left, which keeps the
                    // indicator at the end edge while a long label wraps.
                    Text(
                        text = choice.label,
                        style = DiditTypography.body,
                        color = ThemeManager.pillText,
                        modifier = Modifier.weight(1f),
                    )

                    Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))

                    RadioIndicator(isSelected)
                }
            }

            // Conditional text input
            if (isSelected && choice.requiresTextInput) {
                // There is one additionalText for the whole question, not one per choice. If the
                // user switches between two choices that both need text, the same string shows
                // unless the caller clears it. Border colours match the container, so the outline
                // is invisible whether or not the field is focused.
                OutlinedTextField(
                    value = additionalText,
                    onValueChange = onAdditionalTextChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = DiditDimensions.spacingXL, top = DiditDimensions.spacingXS),
                    singleLine = true,
                    textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
                    shape = RoundedCornerShape(ThemeManager.radiusButton),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = ThemeManager.surface2,
                        unfocusedContainerColor = ThemeManager.surface2,
                        cursorColor = ThemeManager.pillText,
                        focusedBorderColor = ThemeManager.surface2,
                        unfocusedBorderColor = ThemeManager.surface2,
                    ),
                    placeholder = {
                        Text(
                            text = stringResource(R.string.questionnaire_placeholder_provide_details),
                            style = DiditTypography.body,
                            color = ThemeManager.placeholder,
                        )
                    },
                )
            }
        }
    }
}

// Circular radio indicator; the outline is dimmed when not selected
@Composable
internal fun RadioIndicator(selected: Boolean) {
    // With panel at full colour, the unselected ring is drawn at alpha 0.4 and the selected ring
    // at full strength.
    val panel = ThemeManager.panel
    Surface(
        modifier = Modifier.size(20.dp),
        shape = CircleShape,
        color = Color.Transparent,
        border = BorderStroke(2.dp, if (!selected) panel.copy(alpha = 0.4f) else panel),
    ) {
        Box(contentAlignment = Alignment.Center) {
            // A 10dp dot centred inside the 20dp ring marks the selected state. Nothing is drawn
            // inside the ring otherwise.
            if (selected) {
                Surface(
                    modifier = Modifier.size(10.dp),
                    shape = CircleShape,
                    color = ThemeManager.panel,
                ) {}
            }
        }
    }
}
