/*
 * FullButtonRecomposer captures every argument of a FullButtons.button call, including both change
 * masks, so that the call can be repeated later with a fresh composer.
 */
package app.button

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer

import buttonviews.FullButtons

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

import layout.Insets

import slots.ComposableSlot

class FullButtonRecomposer(
    val text: String,
    val leadingIcon: ComposableSlot,
    val trailingIcon: ComposableSlot,
    val style: ButtonStyle,
    val size: ButtonSize,
    val shape: Insets?,
    val enabled: Boolean,
    onClick: Function0<Unit>,
    val changed: Int,
    val changed1: Int
) : Lambda<Unit>(2), Function2<Composer?, Int, Unit> {
    /**
     * The callback is stored as a Lambda and cast back to Function0 when the button is called
     * again.
     */
    val onClick: Lambda<*> = onClick as Lambda<*>

    override fun invoke(p1: Composer?, p2: Int) {
        // The incoming p2 is ignored. The first mask is passed with its lowest bit set through
        // B_2.z, and changed1 is forwarded unchanged.
        FullButtons.button(
            text,
            leadingIcon,
            trailingIcon,
            style,
            size,
            shape,
            enabled,
            onClick as Function0<Unit>,
            p1,
            B_2.z(changed or 1),
            changed1
        )
    }
}
