/*
 * Draw step created by DashedPathCacheBuilder. It turns the cached outline into a path, measures
 * it, and builds a dash pattern whose period equals that length. A phase running from 0 to the
 * length therefore moves the dash exactly once around the shape. The length it stores is what
 * RotatingDashModifier uses as its animation target.
 */
package app.ui.spinner

import android.graphics.PathMeasure
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas

/**
 * Draws the content, then strokes [outline] in its own layer with a dash
 * covering a quarter of the outline, shifted along it by [dashPhase].
 *
 * The measured outline length is written to [phase] on every draw.
 */
class DashedPathDrawer(
    private val color: Color,
    private val strokeWidth: Float,
    private val outline: Outline,
    private val phase: MutableFloatState,
    private val dashPhase: State<Float>
) : (ContentDrawScope) -> Unit {
    override fun invoke(p1: ContentDrawScope) = p1.run {
        drawContent()
        val nc = drawContext.canvas.nativeCanvas
        val lid = nc.saveLayer(null, null)
        val p = Path().apply {
            when (val o = outline) {
                is Outline.Rectangle -> addRect(o.rect)
                is Outline.Rounded -> addRoundRect(o.roundRect)
                is Outline.Generic -> addPath(o.path)
            }
        }
        // PathMeasure reports only the first contour, so a Generic outline with several contours
        // yields the length of the first one alone.
        val m = PathMeasure().apply { setPath(p.asAndroidPath(), false) }; phase.floatValue = m.length
        // The pattern sums to the full length. For a 400 px outline the intervals are 0, 300, 100,
        // 0, which gives a 100 px dash after a 300 px gap.
        val intervals = floatArrayOf(0f, m.length * 0.75f, m.length * 0.25f, 0f)
        val pe = PathEffect.dashPathEffect(intervals, dashPhase.value)
        drawPath(
            p, color, style = Stroke(
                width = strokeWidth,
                cap = StrokeCap.Round, join = StrokeJoin.Round,
                pathEffect = pe
            )
        )
        // Pairs with the saveLayer above. Without it the layer would stay open for any drawing
        // that follows.
        nc.restoreToCount(lid)
    }
}
