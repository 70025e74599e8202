/*
 * Implements a two-argument Kotlin function whose behaviour is picked by kind. Values 0 to 3
 * handle composable content and disposal, and any other value aligns a size. The composable
 * branches read bit flags from the second argument to decide between emitting content and calling
 * the composer's W. Each target is cast to the type its branch expects, so a mismatched pairing
 * throws ClassCastException.
 */
package app.dispatch

import alignment.Aligner
import androidx.compose.runtime.m
import androidx.compose.runtime.r_2
import cards.SessionCards
import common.DisposingModel
import geometry.BoxedOffset
import geometry.BoxedSize
import geometry.Direction
import mappers.SessionMappers
import session.model.SessionState
import slots.ComposableSlot

/**
 * Two-argument function shared by several callbacks; [kind] selects the behaviour
 * and [target] is the object that behaviour works on.
 */
class DispatchFunction2(@JvmField val target: Any?, @JvmField val kind: Int) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
                val composer = p1 as m
                val changed = (p2 as Number).toInt()
                // Example: changed 2 gives 2 and 3 equal to 2, so parametersChanged is false and
                // forced is 0. Changed 3 makes parametersChanged true and forced 1.
                val parametersChanged = (changed and 3) != 2
                val forced = changed and 1
                val impl = composer as r_2
                if (impl.T(forced, parametersChanged)) {
                    (target as ComposableEntry).content(impl, 0)
                } else {
                    impl.W()
                }
                return Unit
            }

            1 -> {
                val composer = p1 as m
                // The content is skipped only when the masked flags equal 2 and F returns true.
                // For example, 6 and 0xb is 2, while 3 and 0xb is 3, which always shows the cards.
                if (((p2 as Number).toInt() and 0xb) == 2 && (composer as r_2).F()) {
                    (composer as r_2).W()
                } else {
                    SessionCards.show(SessionMappers.toUiModel(target as SessionState), true, 96, null, composer, 440, 24)
                }
                return Unit
            }

            2 -> {
                (target as DisposingModel).subscription.dispose()
                return Unit
            }

            3 -> {
                val composer = p1 as m
                if (((p2 as Number).toInt() and 0xb) == 2 && (composer as r_2).F()) {
                    (composer as r_2).W()
                } else {
                    (target as ComposableSlot).invoke(composer, 0)
                }
                return Unit
            }

            else -> {
                val size = (p1 as BoxedSize).packed
                val direction = p2 as Direction
                // Aligns the packed size against a zero space for the given direction and boxes
                // the resulting packed offset.
                val offset = (target as Aligner).align(0L, size, direction)
                return BoxedOffset(offset)
            }
        }
    }
}
