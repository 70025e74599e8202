/*
 * Starts the system content picker restricted to images, closing the in-app chooser dialog first.
 */
package me.didit.sdk.features.poa.ui

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class PhotoPickerAction(
    private val photoPickerLauncher: ActivityResultLauncher<String>,
    private val showPickerDialogDelegate: MutableState<Boolean>
) : Function0<Unit> {
  public override operator fun invoke() {
    // Hiding the dialog before launching keeps it from staying open behind the picker.
    showPickerDialogDelegate.value = false
    photoPickerLauncher.launch("image/*")
  }
}
