package me.didit.sdk.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Shared horizontal progress bar.
 *
 * Capsule track, 4dp high, tinted with the theme's primary colour at 20% alpha, with a
 * start-aligned primary fill. The fill reaches half-way into the current step, so step 1
 * of 3 renders as 1/6 of the track and step 2 as 1/2, clamped to the track. Changes of
 * [currentStep] animate the fill. Nothing is rendered when [totalSteps] is not positive.
 */
@Composable
internal fun HorizontalProgressBar(
    currentStep: Int,
    totalSteps: Int,
    modifier: Modifier = Modifier,
) {
    // This also keeps the fraction below from dividing by zero.
    if (totalSteps <= 0) return

    // The fill stops half-way into the current step.
    val fraction = ((currentStep - 0.5f) / totalSteps.toFloat()).coerceIn(0f, 1f)
    val primary = ThemeManager.primary
    // 500ms tween with an ease-out curve.
    val animatedFraction by animateFloatAsState(
        targetValue = fraction,
        animationSpec = tween(
            durationMillis = 500,
            easing = CubicBezierEasing(0.32f, 0.72f, 0f, 1f),
        ),
        label = "progressFill",
    )

    // RoundedCornerShape(50) is a 50% corner radius, which gives the capsule ends on both the
    // track and the fill.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(4.dp)
            .background(
                color = primary.copy(alpha = 0.2f),
                shape = RoundedCornerShape(50),
            ),
    ) {
        // The first composition shows the clamped target without animating. For 3 steps,
        // currentStep 0 gives -1/6, which shows as no fill. A step past totalSteps fills the whole
        // track.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(animatedFraction)
                .background(
                    color = primary,
                    shape = RoundedCornerShape(50),
                ),
        )
    }
}
