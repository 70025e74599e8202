package app.ui.spinner

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/**
 * Builds the cached draw step for a rotating dash pattern: converts the
 * stroke width from dp to pixels, creates the outline of [shape] for the
 * current size and hands both to a [DashedPathDrawer].
 */
class DashedPathCacheBuilder(
    private val strokeWidth: Float, private val shape: Shape, private val color: Color,
    private val length: MutableFloatState, private val dashPhase: State<Float>
) : (CacheDrawScope) -> DrawResult {
    override fun invoke(p1: CacheDrawScope) = p1.run {
        // strokeWidth arrives in dp and the stroke needs pixels: 2 dp at density 3 gives 6 px.
        val dashWidth = strokeWidth * density
        // The outline is built for the size of this cache pass, so it follows the current size and
        // layout direction.
        val outline = shape.createOutline(size, layoutDirection, this)
        onDrawWithContent(DashedPathDrawer(color, dashWidth, outline, length, dashPhase))
    }
}
