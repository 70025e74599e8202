/*
 * Shows an editable text field for a numeric questionnaire answer. It keeps its own text buffer,
 * seeded from the caller's Double, and reports each edit back as a parsed Double.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

// Numeric input with a DECIMAL keyboard; the parent owns a Double state. The text buffer is re-derived from the
// external Double only when it differs from what is already shown.
@Composable
fun QuestionnaireNumberInput(
    question: QuestionnaireQuestion,
    value: Double?,
    onValueChange: (Double?) -> Unit,
    isError: Boolean = false,
) {
    // Seeding uses formatNumber, so a stored 3.0 first appears as "3" rather than "3.0".
    var text by remember { mutableStateOf(value?.formatNumber() ?: "") }
    LaunchedEffect(value) { val external = value?.formatNumber() ?: ""; if (external != text && value != text.toDoubleOrNull()) text = external }

    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    // Without an error, the border uses the background colour, so it is invisible but keeps the
    // same 2dp inset.
    val borderColor = if (isError) Color(0xFFEF4444) else ThemeManager.surface2
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeManager.surface2, shape)
            .border(2.dp, borderColor, shape)
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingLG),
    ) {
        // An empty field parses to null, so clearing the text reports null.
        BasicTextField(
            value = text,
            onValueChange = {
                val cleaned = it.replace(',', '.')   // accept a comma as decimal separator
                text = cleaned
                // Text that doesn't parse is reported as null.
                onValueChange(cleaned.toDoubleOrNull())
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
            singleLine = true,
            cursorBrush = SolidColor(ThemeManager.pillText),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            decorationBox = { inner ->
                if (text.isEmpty()) {
                    // A null or empty question placeholder falls back to the string resource. It
                    // is drawn behind the inner field only while the text is empty.
                    val placeholder = question.placeholder?.takeIf { it.isNotEmpty() }
                        ?: stringResource(R.string.questionnaire_placeholder_number)
                    Text(text = placeholder, style = DiditTypography.body, color = ThemeManager.placeholder)
                }
                inner()
            },
        )
    }
}

/**
 * For whole values the Long string is used, so 3.0 becomes "3" and 2.5 stays "2.5". Beyond Long
 * range, toLong saturates and the check fails, so 1e20 becomes "1.0E20".
 */
private fun Double.formatNumber(): String =
    if (this == toLong().toDouble()) toLong().toString() else toString()
