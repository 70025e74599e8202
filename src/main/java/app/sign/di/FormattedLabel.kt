/*
 * Builds a fresh Compose text field state that holds the formatted value, with the caret at the
 * start.
 */
package app.sign.di

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.util.Locale

class FormattedLabel(
    private val value: Long?,
    private val formatter: TextFormatter,
    private val settings: FormatSettings,
    private val locale: Locale,
) : () -> MutableState<TextFieldValue> {
    override fun invoke(): MutableState<TextFieldValue> {
        // A null value never reaches the formatter and gives an empty string.
        val s = value?.let {
            formatter.format(it, settings.pattern, locale)
        } ?: ""
        val selection = TextRange(0, 0)
        return mutableStateOf(TextFieldValue(s, selection))
    }
}
