package me.didit.sdk.features.face.detection

/**
 * Defines the valid center-point range of the face within the frame.
 * The values represent percentages [0.0 to 1.0] of the image dimensions.
 */
object FaceRange {
    // X Range: Left to Right, centered on the middle of the frame
    val xMin = 0.50f - (FaceConfig.ACCEPTABLE_X_RANGE / 2f)
    /**
     * With ACCEPTABLE_X_RANGE 0.32, x spans 0.34 to 0.66.
     */
    val xMax = 0.50f + (FaceConfig.ACCEPTABLE_X_RANGE / 2f)

    // Y Range: around a center shifted up by VERTICAL_OFFSET
    private val yCenter = 0.50f - FaceConfig.VERTICAL_OFFSET
    /**
     * yCenter 0.46 with a 0.48 range gives y from 0.22 to 0.70.
     */
    val yMin = yCenter - (FaceConfig.ACCEPTABLE_Y_RANGE / 2f)
    val yMax = yCenter + (FaceConfig.ACCEPTABLE_Y_RANGE / 2f)
}
