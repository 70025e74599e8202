package me.didit.sdk.features.documentai.ui

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0

private class PhotoPickerAction(
  private val photoPickerLauncher: ActivityResultLauncher<String>,
  private val showPickerDialogState: MutableState<Boolean>
) : Function0<Unit> {
  override fun invoke() {
    // The dialog is closed first so it does not stay open behind the picker.
    showPickerDialogState.value = false
    photoPickerLauncher.launch("image/*")
  }
}
