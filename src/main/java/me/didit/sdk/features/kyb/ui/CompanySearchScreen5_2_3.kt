package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import g1.i_2

/**
 * Drops focus from the active field and opens the state picker.
 */
internal class CompanySearchScreen5_2_3(
    private val focusManager: i_2,
    private val showStatePicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        i_2.a(focusManager)
        // This invoke never sets the state picker flag back to false.
        showStatePicker.value = true
    }
}
