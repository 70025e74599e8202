/*
 * Replays SpinnerDrawing.Image with the captured size and painter slot. It passes a fixed value
 * through updateChangedFlags rather than the flags given to invoke.
 */
package app.ui.spinner

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import drawing.SpinnerDrawing
import slots.ComposableSlot

class ImagePainterLambda(
    private val size: Float,
    private val painter: ComposableSlot,
    flags: Int
) : (Composer, Int) -> Unit {
    override fun invoke(p1: Composer, p2: Int) = SpinnerDrawing.Image(
        size, painter, p1, updateChangedFlags(55)
    )
}
