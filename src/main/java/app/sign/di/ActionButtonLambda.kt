/*
 * Wraps one of two composable calls in a single Function2 class, chosen by a switchCase that the
 * public constructors fix. The button constructor sets case 1 and stores the ButtonState,
 * ButtonColors, action and label state in the generic stateHolder, colors, onClick and label
 * slots. The other constructor sets case 0 and stores the holder, state, click handler and view
 * modifier in those same slots. invoke casts the slots back according to the case, so the
 * constructor mapping and the casts must change together.
 */
package app.sign.di

import androidx.compose.runtime.A1_2
import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.n0_2
import buttons.ButtonState
import clicks.ClickHandler
import holders.StateHolder
import modifiers.ViewModifier
import slots.ComposableSlot
import styling.ButtonColors
import widgets.ActionButtons

class ActionButtonLambda private constructor(
    val switchCase: Int,
    val modifier: ComposableSlot,
    val stateHolder: Any,
    val colors: Any,
    val onClick: Any,
    val label: Any,
) : Function2<Composer, Int, Unit> {
    constructor(
        buttonState: ButtonState,
        buttonColors: ButtonColors,
        action: Function0<*>,
        slot: ComposableSlot,
        labelState: n0_2<*>,
    ) : this(1, slot, buttonState, buttonColors, action, labelState)

    constructor(
        holder: StateHolder,
        state: n0_2<*>,
        clickHandler: ClickHandler,
        viewModifier: ViewModifier,
        slot: ComposableSlot,
        changed: Int,
    ) : this(0, slot, holder, state, clickHandler, viewModifier)

    override fun invoke(p1: Composer, p2: Int) {
        when (switchCase) {
            1 -> {
                // The button is drawn unless the low bits of p2 under mask 0xB equal 2 and F() on
                // the composer returns true; in that case only W() is called.
                if (
                    (p2 and 0xB) != 0x2 ||
                    !(p1 as ComposerImpl).F()
                ) {
                    ActionButtons.button(
                        stateHolder as ButtonState,
                        colors as ButtonColors,
                        (label as A1_2<*>).value as String,
                        onClick as Function0<Unit>,
                        modifier,
                        p1,
                        8,
                    )
                } else {
                    (p1 as ComposerImpl).W()
                }
            }
            else -> {
                // Case 0 ignores p2 and always passes a fixed changed word through B_2.z.
                ClickableFields.stateContent(
                    stateHolder as StateHolder,
                    colors as n0_2<*>,
                    onClick as ClickHandler,
                    label as ViewModifier,
                    modifier,
                    p1,
                    B_2.z(0x31),
                )
            }
        }
    }
}
