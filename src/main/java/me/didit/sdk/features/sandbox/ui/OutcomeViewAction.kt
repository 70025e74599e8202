/*
 * Switches the picker to the OUTCOME view and clears the arm error flag so the new view starts
 * without it.
 */
package me.didit.sdk.features.sandbox.ui

import androidx.compose.runtime.MutableState

internal class OutcomeViewAction(
    private val viewState: MutableState<SandboxPickerView>,
    private val armErrorState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        viewState.value = SandboxPickerView.OUTCOME
        armErrorState.value = false
    }
}
