/*
 * Holds the per-document detection thresholds with two presets. ID_CARD asks for more position and
 * quality hits than PASSPORT. It also has a tighter stability threshold, a longer minimum stable
 * time and a wider window.
 */
package me.didit.sdk.core.ml

data class DetectionConfig(
    val requiredPositionCount: Int,
    val requiredQualityCount: Int,
    val stabilityThreshold: Float,
    val minimumStableTime: Double,
    val stabilityWindowSize: Int,
) {
    companion object {
        val ID_CARD = DetectionConfig(
            requiredPositionCount = 8,
            requiredQualityCount = 6,
            stabilityThreshold = 0.02f,
            minimumStableTime = 1.2,
            stabilityWindowSize = 6,
        )

        val PASSPORT = DetectionConfig(
            requiredPositionCount = 5,
            requiredQualityCount = 4,
            stabilityThreshold = 0.035f,
            minimumStableTime = 0.8,
            stabilityWindowSize = 4,
        )
    }
}
