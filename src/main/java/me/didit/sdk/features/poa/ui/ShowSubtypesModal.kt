/*
 * Callback that opens the subtypes modal by setting its shared visibility flag to true.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

private class ShowSubtypesModal(
    private val showSubtypesModal: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showSubtypesModal.value = true
    }
}
