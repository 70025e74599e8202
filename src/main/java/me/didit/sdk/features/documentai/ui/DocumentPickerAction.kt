/*
 * Closes the picker dialog, then opens the document launcher limited to JPEG, PNG, WebP and TIFF
 * images and PDF files.
 */
package me.didit.sdk.features.documentai.ui

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0

private class DocumentPickerAction(
  private val documentPickerLauncher: ActivityResultLauncher<Array<String>>,
  private val showPickerDialogState: MutableState<Boolean>
) : Function0<Unit> {
  override fun invoke() {
    // The dialog is hidden first so it does not stay shown behind the picker.
    showPickerDialogState.value = false
    documentPickerLauncher.launch(
      arrayOf(
        "image/jpeg",
        "image/png",
        "image/webp",
        "image/tiff",
        "application/pdf"
      )
    )
  }
}
