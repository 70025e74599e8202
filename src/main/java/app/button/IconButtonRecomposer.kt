/*
 * IconButtonRecomposer captures the arguments of a ButtonKit.iconButton call so that the call can
 * be repeated later with a new composer.
 */
package app.button

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer

import buttonkit.ButtonKit

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

import slots.ComposableSlot

class IconButtonRecomposer(
    val style: ButtonStyle,
    val size: ButtonSize,
    val enabled: Boolean,
    val onClick: Function0<Unit>,
    val icon: ComposableSlot,
    val changed: Int
) : Lambda<Unit>(2), Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // p2 is not used; the stored changed value with its lowest bit forced on is passed through
        // B_2.z.
        ButtonKit.iconButton(
            style,
            size,
            enabled,
            onClick,
            icon,
            p1,
            B_2.z(changed or 1)
        )
    }
}
