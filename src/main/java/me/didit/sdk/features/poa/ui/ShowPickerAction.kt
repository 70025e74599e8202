/*
 * Raises the picker-dialog flag, which PhotoPickerAction lowers again when it launches the picker.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

internal class ShowPickerAction(
    public val showPickerDialogDelegate: MutableState<Boolean>
) : Function0<Unit> {
  public override operator fun invoke() {
    showPickerDialogDelegate.value = true
  }
}
