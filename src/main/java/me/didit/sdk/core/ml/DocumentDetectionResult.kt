package me.didit.sdk.core.ml

/**
 * Result from the document detector.
 *
 * Contains the bounding box of the detected document and its confidence.
 */
data class DocumentDetectionResult(
    val originX: Float,
    val originY: Float,
    val width: Float,
    val height: Float,
    val confidence: Float,
) {
    /**
     * Zero or negative height yields 0 rather than infinity or NaN.
     */
    val aspectRatio: Float
        get() = if (height > 0) width / height else 0f

    val isVertical: Boolean
        get() = height > width

    /**
     * Over 90% of the frame, e.g. a 960x950 box in a 1000x1000 video is 91.2%. A zero-area video
     * gives false.
     */
    fun coversEntireFrame(videoWidth: Float, videoHeight: Float): Boolean {
        val videoArea = videoWidth * videoHeight
        val boxArea = width * height
        return videoArea > 0 && (boxArea / videoArea) > 0.90f
    }
}
