package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.document.upload.DocumentUploadManager

/** Resets every selected-file piece of state via [clearSelection]. */
@Suppress("ktlint:standard:function-naming")
internal fun ClearSelectionAction(
    uploadManager: DocumentUploadManager,
    selectedImage: MutableState<Any?>,
    selectedImageData: MutableState<ByteArray?>,
    selectedMimeType: MutableState<String?>,
    selectedFileType: MutableState<FileTypeCategory?>,
    pendingPdfPassword: MutableState<String?>,
): () -> Unit = {
    clearSelection(
        uploadManager,
        selectedImage,
        selectedImageData,
        selectedMimeType,
        selectedFileType,
        pendingPdfPassword,
    )
}
