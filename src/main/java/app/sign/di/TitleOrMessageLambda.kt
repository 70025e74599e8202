/*
 * One class serves two shared instances, chosen by kind. Kind 0 is a composable that draws the
 * TitleGlyph icon with a string resource as its description. Any other kind measures p1 as a
 * SizeMeasurable and returns minExtent for p2 taken as an Int.
 */
package app.sign.di

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import glyphs.TitleGlyph
import measure.SizeMeasurable

class TitleOrMessageLambda(
    val kind: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any? =
        when (kind) {
            0 -> {
                val composer = p1 as Composer
                // The icon is skipped, with W() called instead, only when the low two bits of p2
                // equal 2 and F() returns true.
                if (((p2 as Number).toInt() and 0x3) != 0x2 || !(composer as ComposerImpl).F()) {
                    IconViews.icon(
                        TitleGlyph.vector(),
                        StringResources.string(composer, 0x7F130476),
                        null,
                        0L,
                        composer,
                        0,
                        12,
                    )
                } else {
                    (composer as ComposerImpl).W()
                }
                Unit
            }
            else -> (p1 as SizeMeasurable).minExtent((p2 as Number).toInt())
        }

    companion object {
        val INSTANCE_TITLE = TitleOrMessageLambda(kind = 0)
        val INSTANCE_MESSAGE = TitleOrMessageLambda(kind = 1)
    }
}
