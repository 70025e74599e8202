/*
 * Replays a ClickableFields.clickableField call with the stored arguments and the given Composer,
 * ignoring the incoming Int. The changed word is the stored changedBits with bit 0 set, so 0x30
 * becomes 0x31, passed through B_2.z.
 */
package app.sign.di

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import events.EventBus
import layout.ContentPadding
import modifiers.ViewModifier
import slots.ComposableSlot

class ClickableFieldLambda(
    val modifier: ComposableSlot,
    val onClick: Function0<*>,
    val shape: ViewModifier,
    val enabled: Boolean,
    val fieldState: CheckColors,
    val textStyle: ContentPadding,
    val colors: EventBus,
    val changedBits: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        ClickableFields.clickableField(
            modifier,
            onClick as Function0<Unit>,
            shape,
            enabled,
            fieldState,
            textStyle,
            colors,
            p1,
            B_2.z(changedBits or 1),
        )
    }
}
