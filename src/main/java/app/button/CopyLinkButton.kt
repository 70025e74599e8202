/*
 * Supplies the content for a copy-link button: the shared icon from IconSlots, a 4-unit gap and
 * the fixed label "Copy link". Both the icon tint and the label style are taken from the
 * ButtonData argument.
 */
package app.button

import androidx.compose.runtime.Composer
import androidx.compose.runtime.r_2

import functions.QuadFunction

import graphics.ColorValue

import kotlin.Unit
import kotlin.jvm.internal.Lambda

import layout.RowReceiver

import singletons.IconSlots

import spacing.Spacers

import widgets.TextWidget

class CopyLinkButton(i2: Int) : Lambda<Any?>(i2), QuadFunction {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        val fixedRowScope = p1 as RowReceiver
        val buttonData = p2 as ButtonData
        val composer = p3 as Composer?
        val changed = (p4 as Number).toInt()
        // When bits 112 of changed are clear, bit 32 or bit 16 is added depending on
        // f(buttonData). For example, changed = 0 becomes 32 or 16, and changed = 128 with f false
        // becomes 144.
        val flags = if ((changed and 112) == 0) changed or (if ((composer as r_2).f(buttonData)) 32 else 16) else changed
        // The body is skipped only when flags masked with 721 equal 144 and F() holds. For
        // example, flags = 144 qualifies, while flags = 160 gives 160 and always runs the body.
        if ((flags and 721) == 144 && (composer as r_2).F()) {
            composer.W()
        } else {
            val icon = IconSlots.icon
            // The icon is tinted with the tint carried in buttonData, so it follows the style of
            // the caller.
            icon.invoke(ColorValue(buttonData.tint), composer, 0)
            Spacers.gap(4f, composer, 6)
            TextWidget.show(
                "Copy link", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0,
                buttonData.textStyle, composer, 0, 0, 65534
            )
        }
        return Unit
    }
}
