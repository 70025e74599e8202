/*
 * Same effect as OpenPickerDialogAction: it sets the shared picker-dialog state to true, only as a
 * separate callback type.
 */
package me.didit.sdk.features.documentai.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0

private class OpenPickerDialogFromListAction(
  private val showPickerDialogState: MutableState<Boolean>
) : Function0<Unit> {
  override fun invoke() {
    showPickerDialogState.value = true
  }
}
