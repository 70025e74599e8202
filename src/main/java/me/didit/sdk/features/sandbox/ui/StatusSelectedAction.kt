/*
 * Records the chosen status, moves the picker to the TRIGGER view and clears the arm error flag.
 */
package me.didit.sdk.features.sandbox.ui

import androidx.compose.runtime.MutableState

internal class StatusSelectedAction(
    private val selectedOutcomeStatusState: MutableState<String?>,
    private val viewState: MutableState<SandboxPickerView>,
    private val armErrorState: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(status: String) {
        // The status is stored as given, so selecting again overwrites the earlier choice.
        selectedOutcomeStatusState.value = status
        viewState.value = SandboxPickerView.TRIGGER
        armErrorState.value = false
    }
}
