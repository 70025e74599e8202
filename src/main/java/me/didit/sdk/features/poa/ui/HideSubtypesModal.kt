/*
 * Callback that closes the subtypes modal by setting its shared visibility flag to false.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

private class HideSubtypesModal(
    private val showSubtypesModal: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showSubtypesModal.value = false
    }
}
