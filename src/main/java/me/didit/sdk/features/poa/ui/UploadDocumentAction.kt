/*
 * Sends the selected document to the upload manager. It first copies the chosen country and
 * document type onto the manager, then takes any stored PDF password and launches uploadDocument
 * in a coroutine. The bytes and MIME type must both be set by earlier selection actions. Otherwise
 * nothing happens, and the stored password is kept.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.features.poa.PoaUploadManager
import me.didit.sdk.models.session.POADocumentType

internal class UploadDocumentAction(
    private val uploadManager: PoaUploadManager,
    private val scope: CoroutineScope,
    private val selectedImageDataDelegate: MutableState<ByteArray?>,
    private val selectedMimeTypeDelegate: MutableState<String?>,
    private val selectedCountryCodeDelegate: State<String?>,
    private val selectedDocumentTypeDelegate: State<POADocumentType?>,
    private val pendingPdfPasswordDelegate: MutableState<String?>
) : Function0<Unit> {
  public override operator fun invoke() {
    val imageData: ByteArray? = selectedImageDataDelegate.value
    val mimeType: String? = selectedMimeTypeDelegate.value
    // For example, a picked PDF with data but no MIME type skips the upload entirely.
    if (imageData != null && mimeType != null) {
      // These settings must be on the manager before uploadDocument runs, because the upload call
      // itself does not pass them.
      uploadManager.selectedCountryCode = selectedCountryCodeDelegate.value
      uploadManager.selectedDocumentType = selectedDocumentTypeDelegate.value
      // The PDF password is sent once, then forgotten
      val password: String? = pendingPdfPasswordDelegate.value
      // The password is cleared synchronously, so a second invoke before or after the first upload
      // passes null.
      pendingPdfPasswordDelegate.value = null
      scope.launch {
        uploadManager.uploadDocument(imageData, mimeType, password)
      }
    }
  }
}
