/*
 * Confirm callback for the date picker: it casts datePickerState to y1_2, and when b() gives a
 * non-null value, converts it to Long, wraps it in a Date, formats it with dateFormat and passes
 * an IncorporationDateUpdate to onFieldChange under the "incorporationDate" key.
 */
package me.didit.sdk.features.kyb.components

import O0.x1_2
import O0.y1_2
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date

internal class DatePickerConfirm(
    private val datePickerState: x1_2,
    private val dateFormat: SimpleDateFormat,
    private val state: CompanyFormState,
    private val onClearError: (String) -> Unit,
    private val onStateChange: (CompanyFormState) -> Unit,
    private val showDatePicker: MutableState<Boolean>
): () -> Unit {
    override fun invoke() {
        // Applies the selected date, if any, and closes the picker either way
        (datePickerState as y1_2).b()?.let { ms -> onFieldChange(onClearError, onStateChange, "incorporationDate", IncorporationDateUpdate(state, dateFormat.format(Date(ms.toLong())))) }
        showDatePicker.value = false
    }
}
