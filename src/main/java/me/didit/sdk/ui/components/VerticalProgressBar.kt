/*
 * Draws a vertical pill-shaped progress bar on a canvas. A translucent surface2 track fills the
 * whole area, then a button1 gradient bar grows downward from the top, with a height proportional
 * to progress.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp

import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Vertical progress indicator.
 */
@Composable
fun VerticalProgressBar(
    progress: Float,
    modifier: Modifier = Modifier,
    height: Dp = DiditDimensions.progressBarHeight,
    width: Dp = DiditDimensions.progressBarWidth
) {
    val trackColor = ThemeManager.surface2.copy(alpha = 0.3f)
    val progressColor = ThemeManager.button1
    val progressColorEnd = ThemeManager.button1.copy(alpha = 0.8f)

    Canvas(
        modifier = modifier
            .width(width)
            .height(height),
        onDraw = {
            val cornerRadius = CornerRadius(size.width / 2)

            // Draw track
            drawRoundRect(
                color = trackColor,
                topLeft = Offset.Zero,
                size = size,
                cornerRadius = cornerRadius
            )

            // Draw progress from the top down
            if (progress > 0f) {
                // Progress is clamped to 0..1, so values above 1 fill the full height. Zero or
                // negative values skip drawing entirely. For example, a 200px bar at 0.25 fills
                // 50px.
                val filledHeight = size.height * progress.coerceIn(0f, 1f)

                // The gradient spans only the filled part, fading from full button1 to 80% alpha
                // at its bottom edge. It shares the track's corner radius of half the width, so
                // both ends are rounded.
                drawRoundRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(progressColor, progressColorEnd),
                        startY = 0f,
                        endY = filledHeight
                    ),
                    topLeft = Offset.Zero,
                    size = Size(size.width, filledHeight),
                    cornerRadius = cornerRadius
                )
            }
        }
    )
}
