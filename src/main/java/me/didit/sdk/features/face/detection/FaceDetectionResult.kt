package me.didit.sdk.features.face.detection

import android.graphics.RectF

/**
 * Result of on-device face detection.
 *
 * Contains the bounding box, the detection confidence and the facial keypoints.
 */
data class FaceDetectionResult(
    val boundingBox: RectF,
    val confidence: Float,
    val keypoints: List<FaceKeypoint>,
) {
    /**
     * Fraction of the video frame covered by the face bounding box,
     * or 0 if the frame size is not positive.
     */
    fun areaPercentage(videoWidth: Float, videoHeight: Float): Float {
        // Guard keeps the division finite; a zero or negative frame size gives 0 instead of
        // infinity or NaN.
        if (videoWidth <= 0 || videoHeight <= 0) return 0f
        val bw = boundingBox.width()
        val bh = boundingBox.height()
        // Example: a 300×400 box in a 1000×1200 frame gives 120000 / 1200000 = 0.1, above the 0.09
        // minimum.
        return (bw * bh) / (videoWidth * videoHeight)
    }

    /**
     * Returns true if the face fills almost the entire frame,
     * which indicates an invalid capture (e.g., too close to the camera).
     *
     * Checks if both dimensions of the face's bounding box are greater than 90%
     * of the corresponding frame dimension.
     */
    fun coversEntireFrame(videoWidth: Float, videoHeight: Float): Boolean {
        // Both sides must exceed 90%, so a wide but short box passes; with a zero-sized frame any
        // non-empty box counts.
        return boundingBox.height() > videoHeight * 0.9f && boundingBox.width() > videoWidth * 0.9f
    }

    /**
     * Returns true if the detection is physically impossible or extremely distorted.
     * Specifically, faces taller than they are wide are rejected.
     */
    fun isInvalidForCapture(videoWidth: Float, videoHeight: Float): Boolean {
        // Fill frame rejection
        if (coversEntireFrame(videoWidth, videoHeight)) return true

        // Rule: reject boxes that are taller than they are wide
        if (boundingBox.height() > boundingBox.width()) return true

        // Rule: in a portrait frame, reject boxes with top above 20% of the frame AND height > 80% (Vertical Clipping)
        val margin = 0.2f * videoHeight
        // Example: in a 720×1280 frame the margin is 256, so top < 256 with height > 1024 is
        // rejected; landscape frames never hit this rule.
        return boundingBox.top < margin &&
               boundingBox.height() > (videoHeight - margin) &&
               videoHeight > videoWidth
    }

    /**
     * Get the normalized center position of the face bounding box.
     */
    fun normalizedCenter(videoWidth: Float, videoHeight: Float): Pair<Float, Float> {
        // A (0, 0) center lies outside FaceRange, so such a face never counts as centered.
        if (videoWidth <= 0 || videoHeight <= 0) return 0f to 0f
        return (boundingBox.centerX() / videoWidth) to
               (boundingBox.centerY() / videoHeight)
    }
}
