package me.didit.sdk.features.poa.ui

import me.didit.sdk.features.poa.PoaUploadManager

/**
 * Uploads the selected sample document bytes as a JPEG through [PoaUploadManager.uploadDocument].
 */
internal suspend fun uploadSampleDocument(uploadManager: PoaUploadManager, data: ByteArray) {
  // The type is always sent as JPEG, whatever format the bytes hold.
  uploadManager.uploadDocument(data, "image/jpeg")
}
