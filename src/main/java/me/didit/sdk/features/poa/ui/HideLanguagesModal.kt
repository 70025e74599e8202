/*
 * Callback that closes the languages modal by setting its shared visibility flag to false.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

private class HideLanguagesModal(
    private val showLanguagesModal: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showLanguagesModal.value = false
    }
}
