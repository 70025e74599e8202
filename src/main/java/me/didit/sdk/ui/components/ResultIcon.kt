/*
 * Draws an animated outcome icon on a Canvas: a ring sweeps around from the top over 600 ms, then
 * the variant's stroked glyph grows and fades in, starting 550 ms after the icon appears.
 * ResultIcon picks the color from the variant and holds two Animatable progress values, each
 * driven from 0 to 1 by its own effect. It reads both values while drawing, so the canvas redraws
 * as they change. glyphPivot and glyphPath give coordinates in a 64-unit square, which are
 * multiplied by the canvas width over 64 so the icon keeps its proportions at any size.
 */
package me.didit.sdk.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import me.didit.sdk.ui.theme.DiditColors

/**
 * Animated outcome icon: a ring drawn in the variant's color, followed by
 * the variant's glyph popping in. Shapes are defined in a 64×64 view box
 * and scaled to the canvas width.
 */

private const val GLYPH_POP_DELAY_MS: Long = 550L
private const val VIEW_BOX: Float = 64f
private const val RING_INSET: Float = 5.3359f
private const val STROKE_WIDTH: Float = 4f

/**
 * Both effects are keyed on Unit, so they run once when the icon enters composition; a later
 * change of variant swaps the color and glyph at once without replaying the animation.
 */
@Composable
fun ResultIcon(
    variant: ResultIconVariant,
    modifier: Modifier = Modifier,
    size: Dp = 72.dp,
) {
    val color = when (variant) {
        ResultIconVariant.SUCCESS -> DiditColors.success
        ResultIconVariant.REVIEW -> DiditColors.warning
        ResultIconVariant.ERROR -> DiditColors.error
    }
    // Ring + glyph animation progress (0 → 1).
    val ringProgress = remember { Animatable(0f) }
    val glyphProgress = remember { Animatable(0f) }

    // Kick off the ring draw.
    LaunchedEffect(Unit) {
        // This runs alongside the glyph effect, so the glyph starts 50 ms before the ring
        // finishes.
        ringProgress.animateTo(1f, animationSpec = tween(durationMillis = 600, easing = ringDrawEasing))
    }
    // Slight delay before the glyph pops in.
    LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(GLYPH_POP_DELAY_MS)
        glyphProgress.animateTo(1f, animationSpec = tween(durationMillis = 450, easing = glyphPopEasing))
    }

    Canvas(modifier = modifier.size(size)) {
        // This is pixels per view-box unit; e.g. a 128 px wide canvas gives 2, so the 4-unit
        // stroke becomes 8 px. Height is not used here, so the glyph assumes a square canvas.
        val scale = this.size.width / VIEW_BOX
        val strokeWidth = STROKE_WIDTH * scale
        val baseStroke = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)

        // === Ring ===
        val ringSweep = ringProgress.value * 360f
        // The arc starts at 12 o'clock; the positive sweep runs clockwise for REVIEW and the
        // negative one counterclockwise for the others. The bounds are inset on every side by more
        // than half the stroke, so the stroke, which is centred on the arc, stays inside the
        // canvas.
        drawArc(
            color = color,
            startAngle = -90f,
            sweepAngle = if (variant == ResultIconVariant.REVIEW) ringSweep else -ringSweep,
            useCenter = false,
            topLeft = Offset(RING_INSET * scale, RING_INSET * scale),
            size = Size(this.size.width - 2 * RING_INSET * scale, this.size.height - 2 * RING_INSET * scale),
            style = baseStroke,
            alpha = 1f,
        )

        // === Glyph ===
        if (glyphProgress.value > 0f) {
            // The overshoot easing can push progress above 1, so opacity is clamped, while the
            // scale below may briefly exceed full size.
            val opacity = glyphProgress.value.coerceIn(0f, 1f)
            // The glyph grows from 30% at progress 0 to 100% at progress 1; e.g. 0.5 gives 0.65.
            val glyphScale = 0.3f + (0.7f * glyphProgress.value)
            // The pivot is converted to pixels, so the glyph scales about a fixed point of itself
            // rather than the canvas origin.
            val pivot = glyphPivot(variant) * scale
            // Apply per-glyph scale around its pivot.
            scale(glyphScale, glyphScale, pivot = pivot) {
                drawPath(
                    path = glyphPath(variant, scale),
                    color = color.copy(alpha = opacity),
                    style = baseStroke,
                )
            }
        }
    }
}

/** cubic-bezier(0, 0, 0.58, 1) — ease-out for the ring draw. */
private val ringDrawEasing: Easing = CubicBezierEasing(0f, 0f, 0.58f, 1f)

/** cubic-bezier(0.34, 1.56, 0.64, 1) — playful overshoot for the glyph pop. */
private val glyphPopEasing: Easing = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1f)

/** Scaling pivot for each glyph, in view-box units. */
private fun glyphPivot(variant: ResultIconVariant): Offset =
    when (variant) {
        ResultIconVariant.SUCCESS -> Offset(32f, 32.0161f)
        ResultIconVariant.REVIEW -> Offset(36.456f, 30.2535f)
        ResultIconVariant.ERROR -> Offset(32.0009f, 32.0047f)
    }

/**
 * Builds a new Path in pixel coordinates on every draw by multiplying each view-box coordinate by
 * scale.
 */
private fun glyphPath(variant: ResultIconVariant, scale: Float): Path {
    val path = Path()
    when (variant) {
        ResultIconVariant.SUCCESS -> {
            path.moveTo(21f * scale, 32.0161f * scale)
            path.lineTo(28.3247f * scale, 39.3408f * scale)
            path.lineTo(43f * scale, 24.6914f * scale)
        }
        ResultIconVariant.REVIEW -> {
            path.moveTo(41.8956f * scale, 40.4794f * scale)
            path.lineTo(33.6295f * scale, 35.5464f * scale)
            val midX = 32.1896f * scale
            path.cubicTo(midX, 34.6932f * scale, 31.0164f * scale, 32.64f * scale, 31.0164f * scale, 30.9601f * scale)
            path.lineTo(31.0164f * scale, 20.0276f * scale)
        }
        ResultIconVariant.ERROR -> {
            path.moveTo(24.9299f * scale, 24.9336f * scale)
            path.lineTo(39.0721f * scale, 39.0757f * scale)
            // The second moveTo starts a separate stroke, giving two crossing diagonals instead of
            // one connected line.
            path.moveTo(24.9297f * scale, 39.0757f * scale)
            path.lineTo(39.0718f * scale, 24.9336f * scale)
        }
    }
    return path
}
