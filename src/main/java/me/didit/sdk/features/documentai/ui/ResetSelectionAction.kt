/*
 * Resets the selection by passing its four states to clearSelection; it behaves the same as
 * ClearSelectionAction, only as a separate callback type.
 */
package me.didit.sdk.features.documentai.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0

private class ResetSelectionAction(
  private val selectedImage: MutableState<Any?>,
  private val selectedData: MutableState<ByteArray?>,
  private val selectedMimeType: MutableState<String?>,
  private val selectedFileType: MutableState<String?>
) : Function0<Unit> {
  override fun invoke() {
    clearSelection(selectedImage, selectedData, selectedMimeType, selectedFileType)
  }
}
