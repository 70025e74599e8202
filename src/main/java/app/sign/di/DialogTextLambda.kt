/*
 * Shared instances picked by kind serve three roles. Kind 0 draws the DialogGlyph icon with a
 * string resource as its description. Kind 1 turns a PickerStateHolder into a saved value. Any
 * other kind returns maxExtent of p1 for p2 taken as an Int.
 */
package app.sign.di

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import artwork.DialogGlyph
import measure.SizeMeasurable
import saving.SaveScope

class DialogTextLambda(
    val kind: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any? =
        when (kind) {
            0 -> {
                val composer = p1 as Composer
                if (((p2 as Number).toInt() and 0x3) != 0x2 || !(composer as ComposerImpl).F()) {
                    IconViews.icon(
                        DialogGlyph.vector(),
                        StringResources.string(composer, 0x7F13047A),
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
            1 -> {
                val it = p1 as SaveScope
                val s = p2 as PickerStateHolder
                // The saved value comes from E_2.j applied to the selection, the timeMillis of the
                // CalendarMonth read from monthState as a p1_2, the first and last year of
                // yearRange, and the mode, in that order.
                kotlin.collections.E_2.j(
                    s.selection(),
                    ((s.monthState as androidx.compose.runtime.p1_2<*>).value as CalendarMonth).timeMillis,
                    s.yearRange.first,
                    s.yearRange.last,
                    s.mode(),
                )
            }
            else -> (p1 as SizeMeasurable).maxExtent((p2 as Number).toInt())
        }

    companion object {
        val INSTANCE_START = DialogTextLambda(kind = 0)
        val INSTANCE_END = DialogTextLambda(kind = 1)
        val INSTANCE_BOTH = DialogTextLambda(kind = 2)
    }
}
