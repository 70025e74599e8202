/*
 * Composable that provides the stored color through ContentColors.local to the stored content via
 * B_2.a. When the low two bits of p2 equal 2 and F() returns true, it calls W() instead.
 */
package app.sign.di

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import paint.ColorValue

class TintedContentLambda(
    val color: Long,
    val content: Function2<Composer, Int, Unit>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        val composer = p1
        if ((p2 and 0x3) != 0x2 || !(composer as ComposerImpl).F()) {
            B_2.a(
                ContentColors.local.a(ColorValue(color)),
                content,
                p1,
                0x8,
            )
        } else {
            (composer as ComposerImpl).W()
        }
    }
}
