/*
 * A no-argument callback that hands the four selection states to clearSelection, so the image,
 * bytes, MIME type and file type are reset in one call.
 */
package me.didit.sdk.features.documentai.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0

private class ClearSelectionAction(
  private val selectedImage: MutableState<Any?>,
  private val selectedData: MutableState<ByteArray?>,
  private val selectedMimeType: MutableState<String?>,
  private val selectedFileType: MutableState<String?>
) : Function0<Unit> {
  override fun invoke() {
    clearSelection(selectedImage, selectedData, selectedMimeType, selectedFileType)
  }
}
