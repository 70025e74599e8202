/*
 * Callback that hides the country selector by setting its shared visibility flag to false.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

private class HideCountrySelector(
    private val showCountrySelector: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showCountrySelector.value = false
    }
}
