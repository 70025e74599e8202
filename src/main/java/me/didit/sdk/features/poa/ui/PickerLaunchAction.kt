package me.didit.sdk.features.poa.ui

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Click handler for the picker buttons. Closes the picker dialog, then launches the document
 * picker with the supported image and PDF MIME types.
 */
private class PickerLaunchAction(
  private val documentPickerLauncher: ActivityResultLauncher<Array<String>>,
  private val showPickerDialog: MutableState<Boolean>,
) : () -> Unit {
  /**
   * The dialog is hidden before the picker opens, so it is not still showing when the picker
   * returns. Only the listed image and PDF types can be picked.
   */
  override fun invoke() {
    showPickerDialog.value = false
    documentPickerLauncher.launch(
      arrayOf("image/jpeg", "image/png", "image/webp", "image/tiff", "application/pdf")
    )
  }
}
