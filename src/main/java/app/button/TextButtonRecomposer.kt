/*
 * TextButtonRecomposer captures the arguments of a ButtonKit.textButton call so that the call can
 * be made again later with a fresh composer.
 */
package app.button

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer

import buttonkit.ButtonKit

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

import layout.Insets

import slots.ComposableSlot

class TextButtonRecomposer(
    val text: String,
    val icon: ComposableSlot,
    val style: ButtonStyle,
    val size: ButtonSize,
    val shape: Insets?,
    val enabled: Boolean,
    val onClick: Function0<Unit>,
    val changed: Int,
    val changed1: Int
) : Lambda<Unit>(2), Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // The incoming p2 is ignored. The first mask is passed with its lowest bit set through
        // B_2.z, and changed1 is forwarded unchanged.
        ButtonKit.textButton(
            text, icon, style, size, shape, enabled, onClick,
            p1, B_2.z(changed or 1), changed1
        )
    }
}
