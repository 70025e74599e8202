/*
 * In mode 0, it tints a drawable from the Context target with the Long color and writes that
 * drawable, then a new LogoPadding, into the builder's logo. In other modes, it treats the target
 * as a transition holder and applies each enter or exit slide function that is present to the
 * wrapped Long. The state then picks which resulting offset to return.
 */
package app.qr.style

import qrdsl.LogoBuilder
import qrmodel.LogoConfig
import qrmodel.LogoPadding
import X1.j_2
import X1.l

import android.content.Context

import i1.U_2

import kotlin.jvm.internal.Lambda

import app.ui.util.N_2
import app.ui.util.g0_2

/**
 * Shared one-argument lambda: mode 0 styles the QR logo, any other mode
 * picks the slide offset for an enter/exit transition state.
 */
class LogoStyleLambda(
    val target: Any?,
    val mode: Int,
    val value: Long
) : Lambda<Any>(1),
    Function1<Any?, Any> {

    override fun invoke(p1: Any?): Any {
        when (mode) {
            0 -> {
                val sink = p1 as LogoBuilder
                // The target must be a Context in this mode, and the !! throws if the resource
                // yields no drawable.
                val drawable = (target as Context).getDrawable(2131231001)!!
                drawable.setTint(U_2.A(value))
                val options = sink.options
                options.logo = LogoConfig.copyDefault(options.logo, drawable, null, 62)
                val sameOptions = sink.options
                // Each step reads options.logo again, so every copyDefault call starts from the
                // logo written by the step before.
                sameOptions.logo = LogoConfig.copyDefault(sameOptions.logo, null, null, 61)
                val padding = LogoPadding()
                sameOptions.logo = LogoConfig.copyDefault(sameOptions.logo, null, padding, 59)
                return Unit
            }
            else -> {
                val state = p1 as N_2
                val transition = target as g0_2
                val enterSlide = transition.v.a.b
                @Suppress("UNCHECKED_CAST")
                val enterOffset = if (enterSlide != null) {
                    ((enterSlide.a as Function1<Any?, Any?>).invoke(l(value)) as j_2).a
                } else {
                    // A missing enter slide means no movement, so PreEnter then yields 0.
                    0L
                }
                val exitSlide = transition.w.a.b
                @Suppress("UNCHECKED_CAST")
                val exitOffset = if (exitSlide != null) {
                    ((exitSlide.a as Function1<Any?, Any?>).invoke(l(value)) as j_2).a
                } else {
                    // Likewise, with no exit slide, PostExit yields 0.
                    0L
                }
                // Visible always gives 0. For example, if the enter slide maps the value to 40,
                // PreEnter returns j_2(40).
                val offset = when (state) {
                    N_2.Visible -> 0L
                    N_2.PreEnter -> enterOffset
                    N_2.PostExit -> exitOffset
                }
                return j_2(offset)
            }
        }
    }
}
