/*
 * Renders a free-text, multi-line answer field. A Box draws the background, border and padding,
 * and a BasicTextField sits inside it. The text is hoisted: the field shows text and reports edits
 * through onTextChange. While text is empty, a placeholder is drawn taken from the question, or
 * from a string resource when the question has none. isError only changes the border colour.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun QuestionnaireTextArea(
    question: QuestionnaireQuestion,
    text: String,
    onTextChange: (String) -> Unit,
    isError: Boolean = false,
) {
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    // When there is no error, the border matches the background and cannot be seen. Only the error
    // state shows a visible, fixed red outline.
    val borderColor = if (isError) Color(0xFFEF4444) else ThemeManager.surface2
    // The box is at least 100dp tall and the field inside is at least 80dp. The field has no
    // singleLine limit, so it wraps and grows taller as lines are added.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 100.dp)
            .background(ThemeManager.surface2, shape)
            .border(2.dp, borderColor, shape)
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingMD),
        contentAlignment = Alignment.TopStart,
    ) {
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 80.dp),
            textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
            cursorBrush = SolidColor(ThemeManager.pillText),
            decorationBox = { innerTextField ->
                if (text.isEmpty()) {
                    // A null or empty question.placeholder falls back to the resource string. The
                    // placeholder is drawn before innerTextField, so the cursor renders on top of
                    // it.
                    Text(
                        text = question.placeholder?.takeIf { it.isNotEmpty() }
                            ?: stringResource(R.string.questionnaire_placeholder_long_answer),
                        style = DiditTypography.body,
                        color = ThemeManager.placeholder,
                    )
                }
                innerTextField()
            },
        )
    }
}
