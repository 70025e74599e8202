/*
 * Suspends while the coordinator's upload manager uploads the face bitmap, passing the segment
 * paths and the auto flag through unchanged.
 */
package me.didit.sdk.features.face.ui

import android.graphics.Bitmap
import me.didit.sdk.features.face.FaceCoordinator

internal suspend fun uploadCapturedPhoto(
    coordinator: FaceCoordinator,
    bitmap: Bitmap,
    segmentPaths: List<String>,
    isAuto: Boolean,
) {
    coordinator.uploadManager.uploadFace(bitmap, segmentPaths, isAuto)
}
