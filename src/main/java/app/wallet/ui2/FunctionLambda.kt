/*
 * Sends a two-argument composable lambda to one of three functions chosen by kind, casting target
 * to the type that function takes.
 */
package app.wallet.ui2

import A0.r_2
import androidx.compose.runtime.B_2
import androidx.compose.runtime.m
import kotlin.jvm.internal.Lambda

class FunctionLambda(
    val changed: Int,
    val kind: Int,
    val target: Any?,
) : Lambda<Any?>(2), Function2<Any?, Any?, Any?> {

    /**
     * Builds kind 1, so target is the Function0.
     */
    constructor(onClick: Function0<*>, changed: Int) : this(changed, 1, onClick)

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val kind = this.kind
        val composer = p1 as m
        (p2 as Number).toInt()
        // The incoming flags are ignored; every branch passes changed with bit 1 set through
        // B_2.z, so changed 6 becomes 7.
        return when (kind) {
            0 -> {
                M.c_2.g(target as ContentState, composer, B_2.z(changed or 1))
                Unit
            }
            1 -> {
                m7.c_2.e(target as Function0<*>, composer, B_2.z(changed or 1))
                Unit
            }
            else -> {
                ld.r_2.e(target as r_2, composer, B_2.z(changed or 1))
                Unit
            }
        }
    }
}
