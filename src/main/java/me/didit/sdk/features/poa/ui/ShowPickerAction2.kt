package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

/**
 * Sets the same picker-dialog flag as ShowPickerAction, but keeps the state holder private instead
 * of public.
 */
internal class PreviewShowPickerAction(
    private val showPickerDialogDelegate: MutableState<Boolean>
) : Function0<Unit> {
  public override operator fun invoke() {
    showPickerDialogDelegate.value = true
  }
}
