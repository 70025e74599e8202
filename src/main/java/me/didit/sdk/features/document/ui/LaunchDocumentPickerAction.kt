package me.didit.sdk.features.document.ui

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState

/** Launches the system's document picker restricted to the supported document MIME types. */
@Suppress("ktlint:standard:function-naming")
internal fun LaunchDocumentPickerAction(
    documentPickerLauncher: ActivityResultLauncher<Array<String>>,
    showPickerDialog: MutableState<Boolean>,
): () -> Unit = {
    showPickerDialog.value = false
    documentPickerLauncher.launch(
        arrayOf(
            "image/jpeg",
            "image/png",
            "image/webp",
            "image/tiff",
            "application/pdf",
        ),
    )
}
