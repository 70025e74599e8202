package me.didit.sdk.features.document

import android.graphics.Bitmap

/**
 * Result from document capture.
 *
 * @property image Captured document image.
 * @property displayImage Optional version of [image] for display; null when not available.
 * @property frontCameraImage Optional front camera image.
 * @property videoSegments Video segment byte arrays.
 * @property captureData Raw capture data.
 * @property fileHash Hash of the captured file.
 *
 * `@Suppress("ArrayInDataClass")`: ByteArray fields use default identity-based
 * equals/hashCode.
 */
@Suppress("ArrayInDataClass")
data class CapturedDocument(
    val image: Bitmap,
    val displayImage: Bitmap?,
    val frontCameraImage: Bitmap?,
    val videoSegments: List<ByteArray>,
    val captureData: ByteArray,
    val fileHash: String
)
