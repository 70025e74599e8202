/*
 * Dispatches a two-argument composable lambda to one of four calls chosen by kind, which also
 * decides how first and second are cast. Each call gets B_2.z(changed or 1) in place of the
 * incoming flags, so changed 4 becomes 5.
 */
package app.wallet.ui2

import androidx.compose.runtime.B_2
import androidx.compose.runtime.m
import b1.s_2
import kotlin.jvm.internal.Lambda
import s0.B0_2
import y1.o0_2

class ParameterizedLambda(
    val first: Any?,
    val changed: Int,
    val kind: Int,
    val second: Any?,
) : Lambda<Any?>(2), Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val kind = this.kind
        val composer = p1 as m
        (p2 as Number).toInt()
        return when (kind) {
            0 -> {
                M.c_2.f(first as ContentState, second as X0.i_2, composer, B_2.z(changed or 1))
                Unit
            }
            1 -> {
                val target = first as B0_2
                val flags = B_2.z(changed or 1)
                target.a(second, composer, flags)
                Unit
            }
            2 -> {
                val modifier = first as s_2
                val block = second as Function1<*, *>
                // This call takes the flags first and the composer before modifier and block,
                // unlike the other branches.
                ld.d_2.b(B_2.z(changed or 1), composer, modifier, block)
                Unit
            }
            else -> {
                // Every kind above 2 lands here, and first must be an s_2 and second a Function2,
                // or the cast throws.
                o0_2.a(first as s_2, second as Function2<*, *, *>, composer, B_2.z(changed or 1))
                Unit
            }
        }
    }
}
