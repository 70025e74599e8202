/*
 * Renders a one-line text input for a questionnaire question, with keyboard and placeholder chosen
 * by whether the question type is EMAIL. The caller owns the text: it passes the current value in
 * and gets each edit through onTextChange, so the field shows only what the caller feeds back. A
 * placeholder is drawn inside the field's decoration while the text is empty, and isError swaps
 * the border colour.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun QuestionnaireTextField(
    question: QuestionnaireQuestion,
    text: String,
    onTextChange: (String) -> Unit,
    isError: Boolean = false
) {
    // Email questions get the email keyboard with no automatic capitalisation, so the first letter
    // of an address is not upper-cased. Every other type gets a plain text keyboard that
    // capitalises sentences.
    val keyboardType = if (question.type == QuestionType.EMAIL) KeyboardType.Email else KeyboardType.Text
    val capitalization =
        if (question.type == QuestionType.EMAIL) KeyboardCapitalization.None else KeyboardCapitalization.Sentences
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    // An empty placeholder from the question falls back to the default text
    val placeholderText = question.placeholder?.takeIf { it.isNotEmpty() }
        ?: if (question.type == QuestionType.EMAIL)
            stringResource(R.string.questionnaire_placeholder_email)
        else
            stringResource(R.string.questionnaire_placeholder_short_answer)

    // Without an error the border uses the same colour as the background fill, so it only shows up
    // when isError is true.
    val borderColor = if (isError) Color(0xFFEF4444) else ThemeManager.surface2

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeManager.surface2, shape)
            .border(2.dp, borderColor, shape)
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingLG)
    ) {
        // Edits go straight to onTextChange unfiltered, and singleLine keeps the input on one
        // line.
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
            keyboardOptions = KeyboardOptions(capitalization = capitalization, keyboardType = keyboardType),
            singleLine = true,
            cursorBrush = SolidColor(ThemeManager.pillText),
            decorationBox = { innerTextField ->
                if (text.isEmpty()) {
                    // The placeholder is drawn before innerTextField, so the cursor sits over it,
                    // and it vanishes once text is non-empty.
                    Text(
                        text = placeholderText,
                        style = DiditTypography.body,
                        color = ThemeManager.placeholder
                    )
                }
                innerTextField()
            }
        )
    }
}
