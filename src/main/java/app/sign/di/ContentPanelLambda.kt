/*
 * Slider thumb content used as a three-argument callback: p1 is the slider positions, p2 the
 * Composer and p3 the changed bits. It either calls W() or draws SliderParts.instance.thumb with
 * the stored EventBus, slider colors and enabled flag, and it always returns Unit.
 */
package app.sign.di

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import callbacks.DetectionResultCallback
import events.EventBus

class ContentPanelLambda(
    val colors: EventBus,
    val onAction: SliderColors,
    val enabled: Boolean,
) : DetectionResultCallback {
    override fun invoke(
        p1: Any,
        p2: Any,
        p3: Any,
    ): Any {
        val positions = p1 as SliderPositions
        val composer = p2 as Composer
        var bits = p3 as Int
        if ((bits and 0x11) == 0x10 && (composer as ComposerImpl).F()) {
            (composer as ComposerImpl).W()
        } else {
            SliderParts.instance.thumb(
                colors,
                null,
                onAction,
                enabled,
                0L,
                composer,
                196608,
            )
        }
        return Unit
    }
}
