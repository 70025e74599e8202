package me.didit.sdk.features.face.detection

/**
 * Configuration parameters for face detection.
 */
object FaceConfig {

    /** Detection score threshold. */
    const val THRESHOLD_SCORE = 0.85f

    /** Minimum face area (as a percentage of the total frame) for a valid face. */
    const val THRESHOLD_PERCENT_AREA = 0.09f // 9%

    /** How far UP the vertical center of the accepted range is shifted from the middle of the frame.
     * 0.04 places the vertical center at [0.46].
     */
    const val VERTICAL_OFFSET = 0.04f

    /** Tolerance for the horizontal axis (side to side).
     * 0.32 allows an X range from [0.34] to [0.66].
     */
    const val ACCEPTABLE_X_RANGE = 0.32f

    /** Tolerance for the vertical axis (up and down).
     * 0.48 allows a Y range from [0.22] to [0.70].
     */
    const val ACCEPTABLE_Y_RANGE = 0.48f
}
