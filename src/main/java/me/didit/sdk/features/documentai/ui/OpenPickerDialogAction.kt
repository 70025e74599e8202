/*
 * Sets the shared picker-dialog state to true; readers of that state recompose with the dialog
 * requested.
 */
package me.didit.sdk.features.documentai.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0

private class OpenPickerDialogAction(
  private val showPickerDialogState: MutableState<Boolean>
) : Function0<Unit> {
  override fun invoke() {
    showPickerDialogState.value = true
  }
}
