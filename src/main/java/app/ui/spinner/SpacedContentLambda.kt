/*
 * Replays SpinnerDrawing.Spaced with the captured spacings, colour and default flags. The changed
 * flags come from updateChangedFlags(1), not from the constructor's changedFlags or the flags
 * passed to invoke.
 */
package app.ui.spinner

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import drawing.SpinnerDrawing

class SpacedContentLambda(
    private val horizontalSpacing: Float,
    private val verticalSpacing: Float,
    private val color: Long,
    changedFlags: Int,
    private val defaultFlags: Int
) : (Composer, Int) -> Unit {
    override fun invoke(p1: Composer, p2: Int) = SpinnerDrawing.Spaced(horizontalSpacing, verticalSpacing, color, p1, updateChangedFlags(1), defaultFlags)
}
