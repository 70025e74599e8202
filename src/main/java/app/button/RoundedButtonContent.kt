/*
 * Wraps a caller's content slot so that it runs inside a row scope together with a ButtonData
 * built from the captured size, style, text style and colors. Only the scope's change bits are
 * forwarded to the slot.
 */
package app.button

import androidx.compose.runtime.Composer
import androidx.compose.runtime.r_2

import functions.TriFunction

import kotlin.Unit
import kotlin.jvm.internal.Lambda

import layout.RowReceiver

import slots.ComposableSlot

import typography.TextAppearance

class RoundedButtonContent(
    val content: ComposableSlot,
    val size: ButtonSize,
    val style: ButtonStyle,
    val textStyle: TextAppearance,
    val tint: Long,
    val background: Long
) : Lambda<Any?>(3), TriFunction {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val fixedRowScope = p1 as RowReceiver
        val composer = p2 as Composer?
        var changed = (p3 as Number).toInt()
        // When bits 14 of changed are clear, bit 4 or bit 2 is added depending on
        // f(fixedRowScope). For example, changed = 16 becomes 20 or 18.
        if ((changed and 14) == 0) {
            changed = changed or (if ((composer as r_2).f(fixedRowScope)) 4 else 2)
        }
        // The body is skipped only when changed masked with 91 equals 18 and F() holds. For
        // example, 18 qualifies, while 20 gives 16 and always runs the content.
        if ((changed and 91) == 18 && (composer as r_2).F()) {
            composer.W()
        } else {
            // A new ButtonData is built on every run of the body.
            val data = ButtonData(
                size,
                style,
                textStyle,
                tint,
                background
            )
            // Masking with 14 keeps only the flags that describe fixedRowScope; the flags derived
            // here for the other arguments are dropped.
            content.invoke(fixedRowScope, data, composer, changed and 14)
        }
        return Unit
    }
}
