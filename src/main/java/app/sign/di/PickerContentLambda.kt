/*
 * Slider track content as a three-argument callback that draws SliderParts.instance.track for the
 * given positions, using the stored slider colors and visibility flag.
 */
package app.sign.di

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import callbacks.DetectionResultCallback

class PickerContentLambda(
    val onSelected: SliderColors,
    val isVisible: Boolean,
) : DetectionResultCallback {
    override fun invoke(
        p1: Any,
        p2: Any,
        p3: Any,
    ): Any {
        val positions = p1 as SliderPositions
        val composer = p2 as Composer
        var bits = p3 as Int
        if ((bits and 0x6) == 0x0) {
            // When bits 1 and 2 are both clear, bits gain 4 if f(positions) is true and 2
            // otherwise. For example, bits 0 with f false becomes 2, and the track then receives 2
            // or 0x6000, which is 0x6002.
            bits = bits or if ((composer as ComposerImpl).f(positions)) 0x4 else 0x2
        }
        if ((bits and 0x13) == 0x12 && (composer as ComposerImpl).F()) {
            (composer as ComposerImpl).W()
        } else {
            SliderParts.instance.track(
                positions,
                null,
                onSelected,
                isVisible,
                composer,
                bits and 0xE or 0x6000,
            )
        }
        return Unit
    }
}
