/*
 * Renders a multiple-choice questionnaire question as a column of tappable rows, each with a
 * choice label and a checkbox-style indicator. The composable keeps no selection state of its own.
 * It reads the selected values and the shared free text from its caller and reports each change
 * back through the two callbacks, so taps only show once the caller recomposes it with the updated
 * values. A choice flagged as needing text input shows a single-line field beneath it while
 * selected, and every such field shares the one additionalText value.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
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
import me.didit.sdk.models.session.QuestionnaireChoice
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun QuestionnaireMultipleChoice(
    question: QuestionnaireQuestion,
    selectedValues: List<String>,
    additionalText: String,
    onValuesChange: (List<String>) -> Unit,
    onAdditionalTextChange: (String) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // When choices is null nothing is rendered and the column stays empty; otherwise choices
        // appear in list order.
        question.choices?.forEach { choice: QuestionnaireChoice ->
            val isSelected = selectedValues.contains(choice.value)
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = DiditDimensions.spacingXS)
                    .clickable {
                        // Toggle the choice in the current selection
                        val newSelection = if (isSelected) {
                            // List minus an element removes only its first occurrence, for example
                            // ["a","b"] with "a" tapped becomes ["b"].
                            selectedValues - choice.value
                        } else {
                            // The new value is appended at the end, so the list keeps tap order:
                            // ["b"] with "a" tapped becomes ["b","a"].
                            selectedValues + choice.value
                        }
                        // Only the new list is reported; the row keeps its old look until the
                        // caller passes this list back as selectedValues.
                        onValuesChange(newSelection)
                    },
                shape = RoundedCornerShape(ThemeManager.radiusButton),
                color = ThemeManager.surface2
            ) {
                Row(
                    modifier = Modifier.padding(DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = choice.label,
                        modifier = Modifier.weight(1f),
                        style = DiditTypography.body,
                        color = ThemeManager.pillText
                    )
                    Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
                    CheckboxIndicator(checked = isSelected)
                }
            }

            // Deselecting hides this field but does not clear additionalText, since toggling never
            // calls onAdditionalTextChange.
            if (isSelected && choice.requiresTextInput) {
                // Border colors match the container color, so the field shows no visible outline
                // in either focus state.
                OutlinedTextField(
                    value = additionalText,
                    onValueChange = onAdditionalTextChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = DiditDimensions.spacingXL, top = DiditDimensions.spacingXS),
                    placeholder = {
                        Text(
                            text = stringResource(R.string.questionnaire_placeholder_provide_details),
                            color = ThemeManager.placeholder,
                            style = DiditTypography.body,
                        )
                    },
                    singleLine = true,
                    textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
                    shape = RoundedCornerShape(ThemeManager.radiusButton),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = ThemeManager.surface2,
                        unfocusedContainerColor = ThemeManager.surface2,
                        cursorColor = ThemeManager.pillText,
                        focusedBorderColor = ThemeManager.surface2,
                        unfocusedBorderColor = ThemeManager.surface2
                    )
                )
            }
        }
    }
}

@Composable
fun CheckboxIndicator(checked: Boolean) {
    // A 20dp box filled with the panel color when checked and only outlined in that color when
    // unchecked.
    Surface(
        modifier = Modifier.size(20.dp),
        shape = RoundedCornerShape(4.dp),
        color = if (checked) ThemeManager.panel else Color.Transparent,
        border = BorderStroke(1.dp, ThemeManager.panel)
    ) {
        if (checked) {
            // The check mark is drawn only when checked and is always white. A null
            // contentDescription means it carries no spoken label of its own.
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier
                    .size(14.dp)
                    .padding(1.dp),
                tint = Color.White
            )
        }
    }
}
