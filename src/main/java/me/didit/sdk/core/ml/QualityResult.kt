package me.didit.sdk.core.ml

/**
 * Quality check result with all quality metrics.
 *
 * @property isGood True if the image meets all quality criteria.
 * @property confidence The confidence score.
 * @property avgBrightness Average pixel brightness.
 * @property blurScore Blur estimate.
 * @property glareRatio Glare ratio.
 * @property overexposedRatio Overexposed ratio.
 * @property contrastScore Contrast score.
 * @property edgeStrength Edge strength.
 * @property issue The issue detected, if any.
 */
data class QualityResult(
    val isGood: Boolean,
    val confidence: Float,
    val avgBrightness: Float,
    val blurScore: Float,
    val glareRatio: Float,
    val overexposedRatio: Float,
    val contrastScore: Float,
    val edgeStrength: Float,
    val issue: InstructionMessage? = null
)
