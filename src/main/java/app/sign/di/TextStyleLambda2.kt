/*
 * Composable that animates between the checked and unchecked colors of a CheckColors. It provides
 * the animated value through ContentColors.local to a slot that wraps the stored modifier.
 */
package app.sign.di

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import paint.ColorValue
import slots.ComposableSlot
import slots.SlotFactory

class TextStyleLambda2(
    val state: CheckColors,
    val isChecked: Boolean,
    val modifier: ComposableSlot,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        val composer = p1 as ComposerImpl
        if ((p2 and 0x3) != 0x2 || !composer.F()) {
            // This d0 is closed at once by the next q(false), while the second d0 stays open until
            // the color has been computed.
            composer.d0(1426260804)
            composer.q(false)
            val colors = state
            composer.d0(-1023108655)
            // isChecked chooses the target color; B_2.u receives it wrapped in ColorValue, and the
            // value it returns is what gets provided below.
            val targetValue = if (isChecked) colors.checkedColor else colors.uncheckedColor
            val animatedValue = B_2.u(ColorValue(targetValue), composer)
            composer.q(false)
            B_2.a(
                ContentColors.local.a(animatedValue.value),
                SlotFactory.create(-1728894036, composer, SlotWrapperLambda(modifier, 0x1)),
                composer,
                0x38,
            )
        } else {
            composer.W()
        }
    }
}
