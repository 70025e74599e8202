/*
 * Scores the document region of a camera frame. It shrinks the detection box inward, reads the
 * remaining pixels once, and runs separate passes over them: luminance statistics, glare,
 * dynamic-range contrast, mean absolute Laplacian (edges) and Laplacian variance (sharpness).
 * analyze blends these into a 0–100 weighted confidence, then applies hard thresholds on their
 * own. Only a frame that fails gets a single guidance message from determineIssue, chosen by a
 * fixed priority. The object keeps no mutable state, so each call stands alone.
 */
package me.didit.sdk.core.ml

import android.graphics.Bitmap
import android.graphics.Rect

/**
 * Analyzes image quality (blur, brightness, glare) within document boundaries.
 *
 * Provides weighted confidence scoring and issue classification for user guidance.
 */
object ImageQualityAnalyzer {

    // Quality thresholds
    private const val MIN_CONFIDENCE = 40f
    /**
     * Raw Laplacian variance is divided by this value and capped at 1, so a variance of 25 gives
     * blurNorm 0.5 and anything at or above 50 gives 1.
     */
    private const val BLUR_THRESHOLD = 50f
    private const val BRIGHTNESS_MIN = 40f
    private const val BRIGHTNESS_MAX = 230f

    // Blur detection thresholds.
    //  - SEVERE: definitively blurry (reject + show BLURRY hint when the frame is bright enough)
    //  - BORDERLINE: minimum normalized blur score for a usable frame
    private const val SEVERE_BLUR_THRESHOLD = 0.08f
    /**
     * Both blur thresholds apply to the normalized score, not the raw variance: raw variance below
     * 7.5 (0.15 × 50) fails usability, and below 4 (0.08 × 50) counts as severe.
     */
    private const val BLUR_SCORE_THRESHOLD = 0.15f

    // Quality check thresholds
    private const val OVEREXPOSURE_MAX = 0.10f
    /**
     * Fraction of region pixels at or above GLARE_PIXEL_THRESHOLD; above 15% the frame is rejected
     * and scores zero on the glare factor.
     */
    private const val GLARE_MAX_RATIO = 0.15f
    // Low-light fallback: light is sufficient when the average luminance is above the
    // floor or enough pixels are as bright as lit paper (substrate).
    private const val LOW_LIGHT_FLOOR = 90f
    private const val LIT_SUBSTRATE_VALUE = 150f
    private const val LIT_SUBSTRATE_RATIO_MIN = 0.15f
    /**
     * Compared against luminance truncated to an Int, so 247.9 does not count as glare.
     */
    private const val GLARE_PIXEL_THRESHOLD = 248

    // Blur detection (Laplacian variance)
    private const val BLUR_WEIGHT = 0.25f

    // 6-factor weights (must sum to 1.0)
    private const val BRIGHTNESS_WEIGHT = 0.20f
    private const val OVEREXPOSURE_WEIGHT = 0.10f
    private const val GLARE_WEIGHT = 0.15f
    private const val CONTRAST_WEIGHT = 0.15f
    private const val EDGE_WEIGHT = 0.15f

    // Quality ideal values
    // Use relative contrast (dynamic range, max-min luminance) instead of RMS std.
    // Threshold of 0.4 (≈ 100/255).
    private const val CONTRAST_MIN = 0.4f
    private const val EDGE_STRENGTH_MIN = 10f

    // Inset ratio for analysis region (20%)
    private const val ANALYSIS_INSET = 0.2f

    /**
     * Analyze image quality within detection bounds.
     *
     * @param bitmap The image to analyze
     * @param detectionRect The bounding box of detected document
     * @return QualityResult with confidence score and issue type
     */
    fun analyze(bitmap: Bitmap, detectionRect: Rect): QualityResult {
        // Inset the detection bounds
        val inset = (detectionRect.width() * ANALYSIS_INSET).toInt()
        // Each side moves in by 20% of the box size, which keeps the middle 60%; a 500×300 box
        // gives a 300×180 region.
        val insetVertical = (detectionRect.height() * ANALYSIS_INSET).toInt()

        val safeRect = Rect(
            (detectionRect.left + inset).coerceAtLeast(0),
            (detectionRect.top + insetVertical).coerceAtLeast(0),
            (detectionRect.right - inset).coerceAtMost(bitmap.width),
            (detectionRect.bottom - insetVertical).coerceAtMost(bitmap.height)
        )

        // Regions this small are rejected as "no document". This also keeps the Laplacian passes
        // from seeing fewer than 3 pixels per side.
        if (safeRect.width() <= 2 || safeRect.height() <= 2) {
            return QualityResult(
                isGood = false,
                confidence = 0f,
                avgBrightness = 0f,
                blurScore = 0f,
                glareRatio = 0f,
                overexposedRatio = 0f,
                contrastScore = 0f,
                edgeStrength = 0f,
                issue = InstructionMessage.PLACE_DOCUMENT
            )
        }

        // Extract pixels
        val width = safeRect.width()
        val height = safeRect.height()
        val pixels = IntArray(width * height)
        // Using the region width as the stride packs the pixels row-major, which is the y * width
        // + x indexing the Laplacian passes rely on.
        bitmap.getPixels(pixels, 0, width, safeRect.left, safeRect.top, width, height)

        // Compute all metrics
        val brightnessResult = analyzeBrightness(pixels)
        val blurScore = analyzeBlur(pixels, width, height)
        val glareRatio = analyzeGlare(pixels)
        val contrastScore = analyzeContrast(pixels)
        val edgeStrength = analyzeEdgeStrength(pixels, width, height)

        // 6-factor weighted confidence scoring
        val overexposureScore = if (brightnessResult.overexposedRatio <= OVEREXPOSURE_MAX) 1f else 0f
        val glareScore = if (glareRatio <= GLARE_MAX_RATIO) 1f else 0f
        val brightnessScore = if (brightnessResult.average in BRIGHTNESS_MIN..BRIGHTNESS_MAX) 1f else 0f
        val blurNorm = (blurScore / BLUR_THRESHOLD).coerceAtMost(1f)
        val contrastNorm = (contrastScore / CONTRAST_MIN).coerceAtMost(1f)
        val edgeNorm = (edgeStrength / 20f).coerceAtMost(1f)

        // Worked case: brightness in range, raw blur variance 25 (0.5), edge strength 10 (0.5),
        // contrast 0.2 (0.5), no overexposure, no glare gives 20 + 12.5 + 7.5 + 7.5 + 10 + 15 =
        // 72.5.
        val confidence = (
            BRIGHTNESS_WEIGHT * brightnessScore +
            BLUR_WEIGHT * blurNorm +
            EDGE_WEIGHT * edgeNorm +
            CONTRAST_WEIGHT * contrastNorm +
            OVEREXPOSURE_WEIGHT * overexposureScore +
            GLARE_WEIGHT * glareScore
        ) * 100f

        // Low-light fallback: accepted when the substrate (paper) is brightly
        // lit OR the frame's average luminance is OK.
        val hasSufficientLight =
            brightnessResult.average > LOW_LIGHT_FLOOR ||
            brightnessResult.litSubstrateRatio > LIT_SUBSTRATE_RATIO_MIN

        // A high confidence is not enough on its own, because any hard gate can still reject the
        // frame. An average above BRIGHTNESS_MAX only costs the 20 brightness points and is not a
        // gate here.
        val isUsable = confidence > MIN_CONFIDENCE &&
            hasSufficientLight &&
            brightnessResult.overexposedRatio <= OVEREXPOSURE_MAX &&
            blurNorm >= BLUR_SCORE_THRESHOLD &&
            glareRatio <= GLARE_MAX_RATIO

        // A usable frame reports no issue; the message is chosen only on rejection.
        val issueType = if (!isUsable) {
            determineIssue(blurNorm, brightnessResult.average, brightnessResult.overexposedRatio, glareRatio, hasSufficientLight)
        } else null

        return QualityResult(
            isGood = isUsable,
            confidence = confidence,
            avgBrightness = brightnessResult.average,
            blurScore = blurNorm,
            glareRatio = glareRatio,
            overexposedRatio = brightnessResult.overexposedRatio,
            contrastScore = contrastScore,
            edgeStrength = edgeStrength,
            issue = issueType
        )
    }

    data class BrightnessResult(
        val average: Float,
        val overexposedRatio: Float,
        val litSubstrateRatio: Float,
    )

    /**
     * Luminance uses 0.299/0.587/0.114 weights. Because they sum to 1, reaching 255 requires every
     * channel at 255, so the overexposed count is strict. Lit substrate counts pixels at 150 or
     * brighter.
     */
    private fun analyzeBrightness(pixels: IntArray): BrightnessResult {
        var sum = 0.0
        var overexposedCount = 0
        var litSubstrateCount = 0

        for (pixel in pixels) {
            val r = (pixel shr 16) and 0xFF
            val g = (pixel shr 8) and 0xFF
            val b = pixel and 0xFF
            val luminance = 0.299f * r + 0.587f * g + 0.114f * b

            sum += luminance
            if (luminance >= 255f) overexposedCount++
            if (luminance >= LIT_SUBSTRATE_VALUE) litSubstrateCount++
        }

        val count = pixels.size
        /**
         * An empty pixel array yields zeros instead of dividing by zero.
         */
        return BrightnessResult(
            average = if (count != 0) (sum / count).toFloat() else 0f,
            overexposedRatio = if (count != 0) overexposedCount.toFloat() / count else 0f,
            litSubstrateRatio = if (count != 0) litSubstrateCount.toFloat() / count else 0f,
        )
    }

    /**
     * Compute relative contrast as dynamic range (max-min) / 255.
     *
     * Returns a normalized value in [0,1].
     */
    private fun analyzeContrast(pixels: IntArray): Float {
        // Starting min at 255 and max at 0 lets the first pixel set both. A region whose darkest
        // pixel is 30 and brightest is 210 scores (210 − 30) / 255 ≈ 0.71.
        var minLum = 255f
        var maxLum = 0f
        for (pixel in pixels) {
            val r = (pixel shr 16) and 0xFF
            val g = (pixel shr 8) and 0xFF
            val b = pixel and 0xFF
            val lum = 0.299f * r + 0.587f * g + 0.114f * b
            if (lum < minLum) minLum = lum
            if (lum > maxLum) maxLum = lum
        }
        return (maxLum - minLum) / 255f
    }

    private fun analyzeEdgeStrength(pixels: IntArray, width: Int, height: Int): Float {
        if (width < 3 || height < 3) return 0f

        var sumGradient = 0.0
        var count = 0

        // The loop skips the one-pixel border so that every neighbour index stays inside the
        // array.
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val idx = y * width + x
                val center = (pixels[idx] shr 8) and 0xFF
                val top = (pixels[idx - width] shr 8) and 0xFF
                val bottom = (pixels[idx + width] shr 8) and 0xFF
                val left = (pixels[idx - 1] shr 8) and 0xFF
                val right = (pixels[idx + 1] shr 8) and 0xFF

                val laplacian = top + bottom + left + right - 4 * center
                sumGradient += kotlin.math.abs(laplacian)
                count++
            }
        }

        return if (count > 0) (sumGradient / count).toFloat() else 0f
    }

    /**
     * Uses the same green-channel Laplacian as edge strength, but returns its variance: sharp
     * detail spreads the values widely, while blur pulls them toward zero.
     */
    private fun analyzeBlur(pixels: IntArray, width: Int, height: Int): Float {
        if (width < 3 || height < 3) return 0f

        var sum = 0.0
        var sumSq = 0.0
        var count = 0

        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val idx = y * width + x
                val center = (pixels[idx] shr 8) and 0xFF
                val top = (pixels[idx - width] shr 8) and 0xFF
                val bottom = (pixels[idx + width] shr 8) and 0xFF
                val left = (pixels[idx - 1] shr 8) and 0xFF
                val right = (pixels[idx + 1] shr 8) and 0xFF

                val laplacian = (top + bottom + left + right - 4 * center).toDouble()
                sum += laplacian
                sumSq += laplacian * laplacian
                count++
            }
        }

        if (count == 0) return 0f
        val mean = sum / count
        // Variance is computed as E[x²] − mean². The abs keeps the result non-negative if
        // floating-point rounding pushes it slightly below zero.
        val variance = (sumSq / count) - (mean * mean)
        return kotlin.math.abs(variance).toFloat()
    }

    private fun analyzeGlare(pixels: IntArray): Float {
        var brightCount = 0

        for (pixel in pixels) {
            val r = (pixel shr 16) and 0xFF
            val g = (pixel shr 8) and 0xFF
            val b = pixel and 0xFF
            val luminance = 0.299f * r + 0.587f * g + 0.114f * b

            if (luminance.toInt() >= GLARE_PIXEL_THRESHOLD) {
                brightCount++
            }
        }

        return if (pixels.isNotEmpty()) brightCount.toFloat() / pixels.size else 0f
    }

    private fun determineIssue(
        blurScore: Float,
        avgBrightness: Float,
        overexposedRatio: Float,
        glareRatio: Float,
        hasSufficientLight: Boolean
    ): InstructionMessage {
        // Order decides which single message wins. Severe blur in a frame averaging above 100
        // reports BLURRY before lighting is checked, whereas the same blur at average 80 without
        // lit substrate reports TOO_DARK. HOLD_STILL covers frames that pass every gate but not
        // the confidence floor.
        return when {
            // Catch definitive blur when the frame is bright enough
            blurScore < SEVERE_BLUR_THRESHOLD && avgBrightness > 100f -> InstructionMessage.BLURRY
            !hasSufficientLight -> InstructionMessage.TOO_DARK
            overexposedRatio > OVEREXPOSURE_MAX -> InstructionMessage.TOO_BRIGHT
            blurScore < BLUR_SCORE_THRESHOLD -> InstructionMessage.BLURRY
            glareRatio > GLARE_MAX_RATIO -> InstructionMessage.GLARE
            else -> InstructionMessage.HOLD_STILL
        }
    }
}
