/*
 * CopyLinkButtonRecomposer captures the arguments of a copy-link button call so that the call can
 * be made again later with a fresh composer.
 */
package app.button

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer

import buttonviews.CopyLinkButtons

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

import singletons.IconSlots

class CopyLinkButtonRecomposer(
    val size: ButtonSize,
    val enabled: Boolean,
    val onClick: Function0<Unit>,
    val changed: Int
) : Lambda<Unit>(2), Function2<Composer?, Int, Unit> {
    init {
        val icon = IconSlots.icon
    }

    override fun invoke(p1: Composer?, p2: Int) {
        val icon = IconSlots.icon
        // The p2 argument is ignored; the captured changed value with its lowest bit set is passed
        // through B_2.z instead.
        CopyLinkButtons.copyLinkButton(
            size,
            enabled,
            onClick,
            p1,
            B_2.z(changed or 1)
        )
    }
}
