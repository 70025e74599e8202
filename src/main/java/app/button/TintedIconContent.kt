/*
 * Adapts IconPainter.draw to a three-argument slot that receives a ColorValue, a composer and
 * change flags, so the icon is drawn in the given tint. A single shared INSTANCE is exposed.
 */
package app.button

import androidx.compose.runtime.Composer
import androidx.compose.runtime.r_2

import functions.TriFunction

import graphics.ColorValue

import icons.IconPainter

import kotlin.Unit
import kotlin.jvm.internal.Lambda

class TintedIconContent(i: Int) : Lambda<Any?>(i), TriFunction {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val tint = (p1 as ColorValue).value
        val composer = p2 as Composer?
        var changed = (p3 as Number).toInt()
        // When bits 14 are clear, bit 4 or bit 2 is added depending on e(tint). For example,
        // changed = 16 becomes 20 or 18.
        if ((changed and 14) == 0) {
            changed = changed or (if ((composer as r_2).e(tint)) 4 else 2)
        }
        // Drawing is skipped only when changed masked with 91 equals 18 and F() holds.
        if ((changed and 91) == 18 && (composer as r_2).F()) {
            composer.W()
        } else {
            // Only the tint's flags, changed masked with 14, are forwarded to IconPainter.draw.
            IconPainter.draw(tint, composer, changed and 14)
        }
        return Unit
    }

    companion object {
        /**
         * The value 3 passed as i matches the three arguments that invoke takes.
         */
        @JvmField
        val INSTANCE = TintedIconContent(3)
    }
}
