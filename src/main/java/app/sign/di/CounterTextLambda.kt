/*
 * Composable that shows a one-based counter for the stored index as text, using the base modifier
 * with the no-op property block and TextAlignment(3).
 */
package app.sign.di

import alignment.TextAlignment
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import modifiers.ModifierFactory
import properties.ModifierHelper

class CounterTextLambda(
    val index: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        val composer = p1
        if ((p2 and 0x3) != 0x2 || !(composer as ComposerImpl).F()) {
            // The stored index is zero-based, so index 0 is shown as 1 and index 4 as 5.
            TextViews.text(
                NumberText.of(index + 0x1),
                ModifierHelper.withProperties(ModifierFactory.base, NoOpActionLambda),
                0L,
                0L,
                null,
                0L,
                null,
                TextAlignment(0x3),
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                0,
                0,
                130556,
            )
        } else {
            (composer as ComposerImpl).W()
        }
    }
}
