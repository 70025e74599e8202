/*
 * Callback that opens the country selector only when country selection is required.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

private class ShowCountrySelectorIfNeeded(
    private val needsCountrySelection: Boolean,
    private val showCountrySelector: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // When no selection is needed the call does nothing, and it never hides an open selector.
        if (needsCountrySelection) {
            showCountrySelector.value = true
        }
    }
}
