/*
 * Replays a Sliders.slider call with the stored value, change callback, modifier, enabled flag,
 * value range, colors and EventBus, using the given Composer. The incoming Int and the last
 * constructor argument are ignored, and a fixed changed word goes through B_2.z.
 */
package app.sign.di

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import bounds.ValueRange
import events.EventBus
import modifiers.ViewModifier

class FormFieldLambda(
    val weight: Float,
    val onValueChange: Function1<*, *>,
    val shape: ViewModifier,
    val enabled: Boolean,
    val errorState: ValueRange,
    val colors: SliderColors,
    val textStyle: EventBus,
    unused: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        Sliders.slider(
            weight,
            onValueChange,
            shape,
            enabled,
            errorState,
            colors,
            textStyle,
            p1,
            B_2.z(433),
        )
    }
}
