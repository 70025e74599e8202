/*
 * Wraps a content block as a two-argument composable lambda whose behaviour depends on kind.
 */
package app.wallet.ui2

import androidx.compose.runtime.B_2
import androidx.compose.runtime.m
import androidx.compose.runtime.r_2
import kotlin.jvm.internal.Lambda

class ContentLambda : Lambda<Any?>, Function2<Any?, Any?, Any?> {
    val kind: Int
    val content: X0.i_2

    /**
     * Always gives kind 1; the Int argument is ignored.
     */
    constructor(content: X0.i_2, ignored: Int) : super(2) {
        kind = 1
        this.content = content
    }

    /**
     * The Byte only tells this overload apart from the one above and is not stored.
     */
    constructor(content: X0.i_2, kind: Int, marker: Byte) : super(2) {
        this.kind = kind
        this.content = content
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
            0 -> {
                val composer = p1 as m
                // 0xb is 11, so flags 2 or 6 give 2 and, when F() is true, W() runs instead of
                // content; flags 3 give 3, so content always runs.
                if (((p2 as Number).toInt() and 0xb) == 2 && (composer as r_2).F()) {
                    (composer as r_2).W()
                } else {
                    content.invoke(composer, 0)
                }
                Unit
            }
            1 -> {
                val composer = p1 as m
                (p2 as Number).toInt()
                // The incoming flags are discarded; R9.j_2.a always gets B_2.z(7).
                val flags = B_2.z(7)
                R9.j_2.a(content, composer, flags)
                Unit
            }
            else -> {
                // Any kind other than 0 or 1 behaves exactly like kind 0.
                val composer = p1 as m
                if (((p2 as Number).toInt() and 0xb) == 2 && (composer as r_2).F()) {
                    (composer as r_2).W()
                } else {
                    content.invoke(composer, 0)
                }
                Unit
            }
        }
    }
}
