/*
 * Wraps the shared clearSelection helper as a no-argument callback. It holds the upload manager
 * and the five selection state holders so a Compose control can reset the picked document without
 * building a lambda.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.poa.PoaUploadManager

internal class ClearSelectionAction(
    private val uploadManager: PoaUploadManager,
    private val selectedImageDelegate: MutableState<Any?>,
    private val selectedImageDataDelegate: MutableState<ByteArray?>,
    private val selectedMimeTypeDelegate: MutableState<String?>,
    private val selectedFileTypeDelegate: MutableState<FileTypeCategory?>,
    private val pendingPdfPasswordDelegate: MutableState<String?>
) : Function0<Unit> {
  public override operator fun invoke() {
    // Each call passes the held state objects, not values read at construction, so the helper
    // always sees the current selection.
    clearSelection(uploadManager, selectedImageDelegate, selectedImageDataDelegate,
        selectedMimeTypeDelegate, selectedFileTypeDelegate, pendingPdfPasswordDelegate)
  }
}
