package me.didit.sdk.features.documentai.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.models.session.DocumentAiDocument

private class UploadSelectedDocumentAction(
  private val activeDocument: DocumentAiDocument?,
  private val scope: CoroutineScope,
  private val selectedData: MutableState<ByteArray?>,
  private val selectedMimeType: MutableState<String?>,
  private val uploadManager: DocumentAiUploadManager
) : Function0<Unit> {
  /**
   * Uploads the selected file's bytes and MIME type under the active document's key in a coroutine
   * on the given scope.
   */
  override fun invoke() {
    // The selection is read when the action runs, while activeDocument stays fixed from
    // construction.
    val bytes = selectedData.value
    val mimeType = selectedMimeType.value
    val key = activeDocument?.documentKey
    // Missing bytes, MIME type or document key makes the call do nothing.
    if (bytes != null && mimeType != null && key != null) {
      scope.launch { uploadManager.uploadDocument(key, bytes, mimeType) }
    }
  }
}
