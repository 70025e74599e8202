/*
 * Stores every argument of one m4_2.b call, including the two flag words and defaults, and replays
 * that call when invoked as a (Composer, Int) function.
 */
package app.sign.di

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

class TextStyleLambda(
    val text: String,
    val modifier: Modifier,
    val color: Long,
    val background: Long,
    val fontWeight: P1.w_2,
    val letterSpacing: Long,
    val fontStyle: W1.l,
    val fontFamily: W1.k_2,
    val lineHeight: Long,
    val overflow: Int,
    val softWrap: Boolean,
    val maxLines: Int,
    val minLines: Int,
    val style: L1.n0_2,
    val changedFlags: Int,
    val changedFlags2: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    /**
     * The incoming Int is ignored. Only the first flag word gets bit 0 set, while changedFlags2
     * and defaults are forwarded as stored.
     */
    override fun invoke(p1: Composer, p2: Int) {
        val z = updateChangedFlags(changedFlags or 1)
        val z1 = updateChangedFlags(changedFlags2)
        val r = defaults
        m4_2.b(
            text,
            modifier,
            color,
            background,
            fontWeight,
            letterSpacing,
            fontStyle,
            fontFamily,
            lineHeight,
            overflow,
            softWrap,
            maxLines,
            minLines,
            style,
            p1,
            z,
            z1,
            r,
        )
    }
}
