/*
 * Holds every argument of a SpinnerBody.render call except the Composer, so the call can be
 * replayed as a (Composer, Int) lambda. Invoking it ORs 1 into the stored changed flags and passes
 * them through updateChangedFlags instead of forwarding p2.
 */
package app.ui.spinner

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import colors.SpinnerColors
import components.SpinnerBody
import slots.ComposableSlot

class ComposableCallLambda(
    private val scope: ComposableSlot, private val label: String, private val modifier: Modifier,
    private val colors: SpinnerColors, private val onClick: (Any?, Composer, Int) -> Unit,
    private val enabled: Boolean, private val content: () -> Unit, private val changedFlags: Int, private val defaultFlags: Int
) : (Composer, Int) -> Unit {
    override fun invoke(p1: Composer, p2: Int) = SpinnerBody.render(
        scope, label, modifier, colors, onClick, enabled, content,
        p1, updateChangedFlags(changedFlags or 1), defaultFlags
    )
}
