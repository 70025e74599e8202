/*
 * Handles the password modal's submit button in one of two ways. If the server already rejected a
 * password, it closes the modal and asks the upload manager to retry in a coroutine. Otherwise it
 * moves the waiting protected PDF into the selection and stores the typed password for
 * UploadDocumentAction to send. Both branches close the modal and empty the field.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.poa.PoaUploadManager

internal class SubmitPasswordAction(
    private val scope: CoroutineScope,
    private val passwordFieldValueDelegate: MutableState<String>,
    private val isApiPasswordErrorDelegate: MutableState<Boolean>,
    private val showPdfPasswordModalDelegate: MutableState<Boolean>,
    private val uploadManager: PoaUploadManager,
    private val pendingPdfDataDelegate: MutableState<ByteArray?>,
    private val selectedImageDelegate: MutableState<Any?>,
    private val selectedImageDataDelegate: MutableState<ByteArray?>,
    private val selectedMimeTypeDelegate: MutableState<String?>,
    private val selectedFileTypeDelegate: MutableState<FileTypeCategory?>,
    private val pendingPdfPasswordDelegate: MutableState<String?>
) : Function0<Unit> {
  public override operator fun invoke() {
    val password: String = passwordFieldValueDelegate.value
    // An empty field does nothing at all, so the modal stays open.
    if (password.length > 0) {
      if (isApiPasswordErrorDelegate.value) {
        // The server rejected the previous password: retry the upload with the new one
        isApiPasswordErrorDelegate.value = false
        showPdfPasswordModalDelegate.value = false
        // The field is emptied before the coroutine starts, which is safe because the password was
        // already copied into a local value.
        passwordFieldValueDelegate.value = ""
        // The retry runs asynchronously, and invoke returns before it finishes.
        scope.launch {
          uploadManager.retryWithPassword(password)
        }
      } else {
        showPdfPasswordModalDelegate.value = false
        val pendingData: ByteArray? = pendingPdfDataDelegate.value
        // With no pending PDF, only the modal closes and the field empties, and no selection
        // changes.
        if (pendingData != null) {
          // Move the protected PDF into the selection, keeping its password for the upload
          selectedImageDelegate.value = null
          selectedImageDataDelegate.value = pendingData
          selectedMimeTypeDelegate.value = "application/pdf"
          selectedFileTypeDelegate.value = FileTypeCategory.PDF
          pendingPdfPasswordDelegate.value = password
          // Nulling the pending bytes stops a second submit from copying the same file again.
          pendingPdfDataDelegate.value = null
        }
        passwordFieldValueDelegate.value = ""
      }
    }
  }
}
