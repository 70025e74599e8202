package me.didit.sdk.features.face.detection

/**
 * A facial keypoint (landmark) of a detected face.
 *
 * @param x X coordinate of the keypoint.
 * @param y Y coordinate of the keypoint.
 * @param label Keypoint label.
 */
data class FaceKeypoint(
    val x: Float,
    val y: Float,
    val label: String,
) {
    companion object {
        /** Keypoint indices */
        const val RIGHT_EYE_INDEX = 0
        /**
         * Indices run consecutively from 0 to 5, so a list indexed by them needs at least six
         * entries.
         */
        const val LEFT_EYE_INDEX = 1
        const val NOSE_TIP_INDEX = 2
        const val MOUTH_CENTER_INDEX = 3
        const val RIGHT_EAR_INDEX = 4
        const val LEFT_EAR_INDEX = 5
    }
}
