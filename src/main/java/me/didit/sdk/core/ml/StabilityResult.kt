package me.didit.sdk.core.ml

/**
 * Result of checking if frames are stable relative to each other.
 */
sealed class StabilityResult {
    /**
     * Frames are stable.
     *
     * @property maxDiff Maximum difference between frames.
     */
    data class Stable(val maxDiff: Float) : StabilityResult()

    /**
     * Frames are unstable.
     *
     * @property maxDiff Maximum difference detected.
     */
    data class Unstable(val maxDiff: Float) : StabilityResult()

    /**
     * Need more frames to check stability.
     *
     * @property current Number of frames currently stored.
     * @property required Number of frames required.
     */
    data class NeedMoreFrames(val current: Int, val required: Int) : StabilityResult()
}
