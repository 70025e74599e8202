package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import g1.i_2

/**
 * Drops focus from the active field and opens the country picker.
 */
internal class CompanySearchScreen5_2_1(
    private val focusManager: i_2,
    private val showCountryPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        i_2.a(focusManager)
        // This only ever sets the flag to true and never resets it.
        showCountryPicker.value = true
    }
}
