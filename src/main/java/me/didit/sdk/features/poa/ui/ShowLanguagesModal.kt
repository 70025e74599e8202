/*
 * Callback that opens the languages modal by setting its shared visibility flag to true.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

private class ShowLanguagesModal(
    private val showLanguagesModal: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showLanguagesModal.value = true
    }
}
