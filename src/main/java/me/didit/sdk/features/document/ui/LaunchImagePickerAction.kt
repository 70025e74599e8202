package me.didit.sdk.features.document.ui

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState

/** Launches the system's photo picker for any image type. */
@Suppress("ktlint:standard:function-naming")
internal fun LaunchImagePickerAction(
    photoPickerLauncher: ActivityResultLauncher<String>,
    showPickerDialog: MutableState<Boolean>,
): () -> Unit = {
    showPickerDialog.value = false
    photoPickerLauncher.launch("image/*")
}
