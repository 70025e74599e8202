/*
 * Sends sandbox sample document bytes through the upload manager, taking document type and country
 * from the sample and its slug as the sandbox sample.
 */
package me.didit.sdk.features.document.ui

import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.features.sandbox.SandboxSampleDocument
import me.didit.sdk.models.session.ImageCaptureMethod

internal suspend fun uploadSampleDocument(
    manager: DocumentUploadManager,
    data: ByteArray,
    sample: SandboxSampleDocument,
    isBack: Boolean,
) {
    // MIME type and capture method are fixed, whatever the sample holds.
    manager.uploadDocument(
        data = data,
        mimeType = "image/jpeg",
        documentType = sample.documentType,
        countryCode = sample.country,
        captureMethod = ImageCaptureMethod.UPLOAD,
        isBack = isBack,
        sandboxSample = sample.slug,
    )
}
