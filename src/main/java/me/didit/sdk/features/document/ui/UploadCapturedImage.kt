/*
 * Uploads one captured document image through the upload manager, always tagged as a camera scan,
 * along with the recorded video segments and the front image held in state.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.ImageCaptureMethod

/**
 * Upload captured image suspendable function
 */
internal suspend fun uploadCapturedImage(
    uploadManager: DocumentUploadManager,
    bitmap: Bitmap,
    docType: DocumentType,
    countryCode: String,
    side: DocumentCaptureSide,
    videoSegments: List<ByteArray>,
    frontCameraImageState: MutableState<Bitmap?>
) {
    val imageCaptureMethod = ImageCaptureMethod.CAMERA_SCAN
    // The back-side flag is side == BACK, so FRONT passes false. The front image is read from
    // state at call time and may be null.
    uploadManager.uploadDocument(
        bitmap,
        docType,
        countryCode,
        imageCaptureMethod,
        side == DocumentCaptureSide.BACK,
        frontCameraImageState.value,
        videoSegments
    )
}
