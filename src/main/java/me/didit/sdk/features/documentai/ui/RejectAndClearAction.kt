/*
 * Dismisses an upload rejection by clearing it in the upload manager, then resets the four
 * selection states through clearSelection.
 */
package me.didit.sdk.features.documentai.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import me.didit.sdk.features.documentai.DocumentAiUploadManager

private class RejectAndClearAction(
  private val uploadManager: DocumentAiUploadManager,
  private val selectedImage: MutableState<Any?>,
  private val selectedData: MutableState<ByteArray?>,
  private val selectedMimeType: MutableState<String?>,
  private val selectedFileType: MutableState<String?>
) : Function0<Unit> {
  override fun invoke() {
    uploadManager.clearRejection()
    // Without this step the rejected file would stay selected after the rejection is dismissed.
    clearSelection(selectedImage, selectedData, selectedMimeType, selectedFileType)
  }
}
