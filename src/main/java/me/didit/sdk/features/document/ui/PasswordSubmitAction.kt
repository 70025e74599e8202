/*
 * Builds the confirm handler for the PDF password modal; an empty field does nothing, so the modal
 * stays open. When isApiPasswordError is set, the typed password goes to the upload manager as a
 * retry. Otherwise the pending PDF bytes become the selected file, and the password is held in
 * pendingPdfPassword until SubmitDocumentAction reads and clears it.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.document.upload.DocumentUploadManager

/** Submits the password typed into the PDF password modal — either as a retry after an
 *  API password error, or by attaching it to the pending PDF so that the next
 *  [SubmitDocumentAction] invocation sends it along. */
@Suppress("ktlint:standard:function-naming")
internal fun PasswordSubmitAction(
    scope: CoroutineScope,
    passwordFieldValue: MutableState<String>,
    isApiPasswordError: MutableState<Boolean>,
    showPdfPasswordModal: MutableState<Boolean>,
    uploadManager: DocumentUploadManager,
    pendingPdfData: MutableState<ByteArray?>,
    selectedImage: MutableState<Any?>,
    selectedImageData: MutableState<ByteArray?>,
    selectedMimeType: MutableState<String?>,
    selectedFileType: MutableState<FileTypeCategory?>,
    pendingPdfPassword: MutableState<String?>,
): () -> Unit = {
    val password = passwordFieldValue.value
    if (password.isNotEmpty()) {
        // Clearing the flag before the coroutine starts means a later submit takes the attach
        // branch, unless the flag is set again.
        if (isApiPasswordError.value) {
            isApiPasswordError.value = false
            showPdfPasswordModal.value = false
            passwordFieldValue.value = ""
            @Suppress("ktlint:standard:chain-method-continuation")
            scope.launch {
                // Uses the local copy taken before the field was reset, so the reset does not
                // affect what is sent.
                uploadManager.retryWithPassword(password)
            }
        } else {
            showPdfPasswordModal.value = false
            val pdfData = pendingPdfData.value
            // With no pending PDF, the modal still closes and the field resets, but the selection
            // is unchanged and the typed password is dropped.
            if (pdfData != null) {
                selectedImage.value = null
                selectedImageData.value = pdfData
                selectedMimeType.value = "application/pdf"
                selectedFileType.value = FileTypeCategory.PDF
                pendingPdfPassword.value = password
                pendingPdfData.value = null
            }
            passwordFieldValue.value = ""
        }
    }
}
