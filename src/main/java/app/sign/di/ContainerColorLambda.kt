/*
 * Three-argument callback that computes an animated container color from the selection state, a
 * pressed flag and the focus state read from the stored EventBus, and returns it as a ColorValue.
 */
package app.sign.di

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import callbacks.DetectionResultCallback
import events.EventBus
import paint.ColorValue
import widgets.FocusTracking

class ContainerColorLambda(
    val dimensions: TextColors,
    val isSelected: Boolean,
    val isPressed: Boolean,
    val shape: EventBus,
) : DetectionResultCallback {
    override fun invoke(
        p1: Any,
        p2: Any,
        p3: Any,
    ): Any {
        p1 as ContainerScope
        val composer = p2 as Composer
        p3 as Int
        composer as ComposerImpl
        composer.d0(-502832279)
        composer.d0(1167161306)
        val isFocused = FocusTracking.focusState(shape, composer, 0)
        // Priority runs from unselected, to pressed, to focused, to idle. For example, a field
        // that is selected and pressed while also focused gets pressedColor.
        val targetColor =
            if (!isSelected) {
                dimensions.unselectedColor
            } else if (isPressed) {
                dimensions.pressedColor
            } else if (isFocused.value as Boolean) {
                dimensions.focusedColor
            } else {
                dimensions.idleColor
            }
        val animatedColor = B_2.u(ColorValue(targetColor), composer)
        // Each d0 call above is matched by a q(false) call in reverse order; keep these pairs
        // intact when adding steps.
        composer.q(false)
        val color = (animatedColor.value as ColorValue).packed
        composer.q(false)
        return ColorValue(color)
    }
}
