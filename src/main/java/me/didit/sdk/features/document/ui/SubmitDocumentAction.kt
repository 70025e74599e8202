/*
 * Builds the handler that uploads the selected file only when bytes, MIME type, document type and
 * country code are all non-null; otherwise a tap does nothing. It reports an upload event for
 * non-PDF files on the calling thread, then hands the upload to the manager in a coroutine, with
 * capture method UPLOAD and the side mapped to a back flag.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import me.didit.sdk.core.network.EventService
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.ImageCaptureMethod

/** Forwards the selected document to [DocumentUploadManager.uploadDocument], consuming
 *  the pending PDF password on the way. */
@Suppress("ktlint:standard:function-naming")
internal fun SubmitDocumentAction(
    selectedDocumentType: DocumentType?,
    selectedCountry: Country?,
    side: DocumentUploadSide,
    scope: CoroutineScope,
    selectedImageData: MutableState<ByteArray?>,
    selectedMimeType: MutableState<String?>,
    pendingPdfPassword: MutableState<String?>,
    uploadManager: DocumentUploadManager,
): () -> Unit = {
    val imageData = selectedImageData.value
    val mimeType = selectedMimeType.value
    val countryCode = selectedCountry?.code
    if (imageData != null && mimeType != null && selectedDocumentType != null && countryCode != null) {
        val isFront = side == DocumentUploadSide.FRONT
        // The upload event is only sent here for images, not for PDFs.
        if (mimeType != "application/pdf") {
            // The event carries the raw bytes together with a hash from EventService.sha256Hash,
            // both computed before the upload coroutine starts.
            EventService.documentUploaded(isFront, imageData, EventService.sha256Hash(imageData), mimeType)
        }
        // Read the password and clear it before launching the upload.
        val passwordForUpload = pendingPdfPassword.value
        // Because the password is cleared here, at most this one upload gets it; a later submit
        // without a new modal entry sends null.
        pendingPdfPassword.value = null
        @Suppress("ktlint:standard:chain-method-continuation")
        scope.launch {
            val isBackSide = side == DocumentUploadSide.BACK
            uploadManager.uploadDocument(
                data = imageData,
                mimeType = mimeType,
                documentType = selectedDocumentType,
                countryCode = countryCode,
                captureMethod = ImageCaptureMethod.UPLOAD,
                isBack = isBackSide,
                password = passwordForUpload,
            )
        }
    }
}
