/*
 * Adapts the same clearSelection helper into a no-argument callback, with the same constructor
 * shape and argument order as ClearSelectionAction. Invoking it behaves identically to invoking
 * that class.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.poa.PoaUploadManager

internal class PreviewClearSelectionAction(
    private val uploadManager: PoaUploadManager,
    private val selectedImageDelegate: MutableState<Any?>,
    private val selectedImageDataDelegate: MutableState<ByteArray?>,
    private val selectedMimeTypeDelegate: MutableState<String?>,
    private val selectedFileTypeDelegate: MutableState<FileTypeCategory?>,
    private val pendingPdfPasswordDelegate: MutableState<String?>
) : Function0<Unit> {
  public override operator fun invoke() {
    // The arguments are forwarded unchanged, so these six state holders must be the screen's live
    // selection states.
    clearSelection(uploadManager, selectedImageDelegate, selectedImageDataDelegate,
        selectedMimeTypeDelegate, selectedFileTypeDelegate, pendingPdfPasswordDelegate)
  }
}
