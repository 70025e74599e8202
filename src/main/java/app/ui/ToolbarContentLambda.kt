/*
 * Draws ColoredContent with the content color of the theme colors read from
 * ThemeLocals.LocalColors, taking a color, a Composer and a flags number as its three arguments.
 */
package app.ui

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.r_2
import app.function.DetectionResultCallback
import app.graphics.ColorValue
import app.theme.ThemeColors
import app.theme.ThemeLocals
import app.widgets.Widgets
import kotlin.jvm.internal.Lambda

object ToolbarContentLambda : Lambda<Any?>(3), DetectionResultCallback {
    override fun invoke(arg1: Any?, arg2: Any?, arg3: Any?): Any? {
        val color = (arg1 as ColorValue).value
        val composer = arg2 as Composer
        // Skip when nothing changed and the composer allows skipping
        if (((arg3 as Number).toInt() and 0x51) == 16 && (composer as r_2).F()) {
            (composer as r_2).W()
        } else {
            val impl = composer as r_2
            impl.c0(-901919385)
            val colors = impl.j(ThemeLocals.LocalColors) as ThemeColors
            impl.q(false)
            Widgets.ColoredContent(colors.contentColor, 0.0f, composer, 0, 2)
        }
        return Unit
    }
}
