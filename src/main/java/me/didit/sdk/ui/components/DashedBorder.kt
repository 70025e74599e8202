/*
 * Adds a modifier that strokes a dashed rounded-rectangle outline over the element's bounds. It is
 * drawn before the content, so the content paints on top.
 */
package me.didit.sdk.ui.components

import android.graphics.DashPathEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposePathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Draws a dashed-stroke rounded rectangle border behind this modifier's content.
 */
internal fun Modifier.dashedBorder(
    color: Color,
    cornerRadius: Dp,
    strokeWidth: Dp = 1.dp,
    dashLength: Dp = 6.dp,
    gapLength: Dp = 4.dp,
): Modifier = this.drawBehind {
    val strokePx = strokeWidth.toPx()
    // The interval array alternates on and off lengths in pixels. By default this is a 6dp dash
    // then a 4dp gap, repeating from phase 0 at the start of the path.
    val stroke = Stroke(
        width = strokePx,
        pathEffect = DashPathEffect(
            floatArrayOf(dashLength.toPx(), gapLength.toPx()),
            0f,
        ).toComposePathEffect(),
    )
    // The rectangle covers the full draw size and the stroke is centred on its edge, so half the
    // stroke width falls outside the bounds.
    drawRoundRect(
        color = color,
        cornerRadius = CornerRadius(cornerRadius.toPx()),
        style = stroke,
    )
}
