package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.document.upload.DocumentUploadManager

/**
 * Drops the picked file and its password, and returns the upload manager to idle, so a later
 * file is not uploaded with an old password or shown with an old status.
 */
internal fun clearSelection(
    uploadManager: DocumentUploadManager,
    selectedImage: MutableState<Any?>,
    selectedImageData: MutableState<ByteArray?>,
    selectedMimeType: MutableState<String?>,
    selectedFileType: MutableState<FileTypeCategory?>,
    pendingPdfPassword: MutableState<String?>,
) {
    selectedImage.value = null
    selectedImageData.value = null
    selectedMimeType.value = null
    selectedFileType.value = null
    pendingPdfPassword.value = null
    uploadManager.reset()
}
