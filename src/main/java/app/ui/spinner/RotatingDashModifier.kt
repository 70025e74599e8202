/*
 * Keeps the outline length as remembered state that starts at 0 and is filled in by
 * DashedPathDrawer at draw time. Because it is read during composition, the first draw triggers a
 * recomposition, and the animation is rebuilt to run from 0 to the real length. The cached draw
 * builder survives recompositions and is recreated only when a keyed input changes; the animated
 * phase itself is read later, while drawing.
 */
package app.ui.spinner

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import modifiers.ShapeModifiers
import s0.B_2
import theme.LocalThemeColors

/**
 * Body of a `composed` modifier: strokes [shape] in the theme colour with a
 * dash that runs once around the outline every second, then pads by 8 dp.
 */
class RotatingDashModifier(
    private val shape: Shape,
    private val strokeWidth: Float
) : (Modifier, Composer, Int) -> Modifier {
    @OptIn(InternalComposeApi::class)
    override fun invoke(p1: Modifier, p2: Composer, p3: Int): Modifier {
        // Each startReplaceGroup below is closed by a matching endReplaceGroup. Remembered values
        // are looked up by position, so the order of these calls must stay stable.
        p2.startReplaceGroup(-1631709205)
        p2.startReplaceGroup(-901919385)
        val colors = p2.consume(LocalThemeColors)
        p2.endReplaceGroup()
        val color = colors.primary
        p2.startReplaceGroup(683736062)
        var rememberedLength = p2.rememberedValue()
        if (rememberedLength == Composer.Empty) {
            rememberedLength = mutableFloatStateOf(0f)
            p2.updateRememberedValue(rememberedLength)
        }
        // Outline length, updated by DashedPathDrawer on every draw
        val length = rememberedLength as MutableFloatState
        p2.endReplaceGroup()
        // RepeatMode.Restart jumps from the length back to 0. Since the dash pattern repeats every
        // length, both phases draw the same picture and the jump cannot be seen.
        val rotation = rememberInfiniteTransition("rotation", p2, 0).animateFloat(
            0f, length.floatValue,
            infiniteRepeatable(tween(1000, easing = B_2.c), RepeatMode.Restart),
            "rotation", p2, 28728, 0
        )
        // Insetting by strokeWidth leaves room for the outer half of the stroke, which is centered
        // on the outline.
        val padded = ShapeModifiers.withShape(Modifier, shape).padding(strokeWidth.dp)
        p2.startReplaceGroup(683753640)
        // changed(rotation) compares the State object, not its current value, so the builder is
        // not rebuilt on every animation frame.
        val changed = p2.changed(strokeWidth) or p2.changed(shape) or p2.changed(color) or
            p2.changed(0.25f) or p2.changed(rotation)
        var rememberedBuilder = p2.rememberedValue()
        if (changed || rememberedBuilder == Composer.Empty) {
            rememberedBuilder = DashedPathCacheBuilder(strokeWidth, shape, color, length, rotation)
            p2.updateRememberedValue(rememberedBuilder)
        }
        val builder = rememberedBuilder as DashedPathCacheBuilder
        p2.endReplaceGroup()
        val result = padded.drawWithCache(builder).padding(8.dp)
        p2.endReplaceGroup()
        return result
    }
}
