/*
 * Composable that draws the ErrorGlyph vector as an icon with a string resource as its
 * description, or calls W() when the low two bits of p2 equal 2 and F() returns true.
 */
package app.sign.di

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import icons.ErrorGlyph

object ErrorTextLambda : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        val composer = p1
        if ((p2 and 0x3) != 0x2 || !(p1 as ComposerImpl).F()) {
            IconViews.icon(
                ErrorGlyph.vector(),
                StringResources.string(composer, 0x7F130478),
                null,
                0L,
                composer,
                0,
                12,
            )
        } else {
            (composer as ComposerImpl).W()
        }
    }
}
