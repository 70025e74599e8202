/*
 * Emits one of three layouts for a four-argument lambda, chosen by the ContentState given as the
 * second argument. OverlayState emits two nested nodes: the outer one holds the caller's content,
 * and the inner one has a modifier aligned with b1.c_2.i, built from R9 values and filled by
 * m8.r_2.h. WrappedState hands content to md.b_2.g through a kind-0 ContentLambda. Any other state
 * emits only an empty c0/q pair.
 */
package app.wallet.ui2

import androidx.compose.runtime.B_2
import androidx.compose.runtime.m
import androidx.compose.runtime.r_2
import kotlin.jvm.internal.Lambda
import y0.u_2

class AnimatedContentLambda(
    val content: X0.i_2,
) : Lambda<Any?>(4), Ic.n_2 {

    override fun invoke(
        p1: Any?,
        p2: Any?,
        p3: Any?,
        p4: Any?,
    ): Any {
        // p1 is only type-checked and p4 is converted and then dropped; a wrong type in either
        // throws before anything is emitted.
        p1 as r0.m
        val state = p2 as ContentState
        val composer = p3 as m
        (p4 as Number).toInt()
        if (state == OverlayState) {
            val composerImpl = composer as r_2
            composerImpl.c0(-79376625)
            val alignment = b1.c_2.a
            val boxPolicy = u_2.e(alignment, false)
            val keyHash = composerImpl.T.hashCode()
            val locals = composerImpl.l()
            val modifierCompanion = b1.p_2.a
            val boxModifier = b1.a_2.c(composerImpl, modifierCompanion)
            val factory = A1.o_2.b
            composerImpl.g0()
            // S chooses between k(factory) and q0(); the inner node below repeats the same choice.
            if (composerImpl.S) {
                composerImpl.k(factory)
            } else {
                composerImpl.q0()
            }
            val setMeasurePolicy = A1.o_2.e
            B_2.w(composerImpl, boxPolicy, setMeasurePolicy)
            val setLocals = A1.o_2.d
            B_2.w(composerImpl, locals, setLocals)
            val setKeyHash = A1.o_2.f
            // a_2.u runs only when S is true or Q() differs from the hash captured above, so an
            // unchanged hash skips it.
            if (composerImpl.S || composerImpl.Q() != keyHash) {
                org.bouncycastle.jcajce.provider.asymmetric.a_2.u(keyHash, composerImpl, keyHash, setKeyHash)
            }
            val setModifier = A1.o_2.c
            B_2.w(composerImpl, boxModifier, setModifier)
            content.invoke(composerImpl, 0)
            val overlayAlignment = b1.c_2.i
            val alignedModifier = androidx.compose.foundation.layout.b_2.a.a(modifierCompanion, overlayAlignment)
            // This c0(-901919385)/q(false) pair wraps only the read of the R9.a_2 colours.
            composerImpl.c0(-901919385)
            val colors = composerImpl.j(R9.j_2.b) as R9.a_2
            composerImpl.q(false)
            val overlayModifier = androidx.compose.foundation.layout.a_2.l(
                androidx.compose.foundation.a_2.b(alignedModifier, colors.e.a, D0.f_2.a),
                2f,
            )
            val overlayPolicy = u_2.e(alignment, false)
            val overlayKeyHash = composerImpl.T.hashCode()
            val overlayLocals = composerImpl.l()
            val overlayMaterialized = b1.a_2.c(composerImpl, overlayModifier)
            composerImpl.g0()
            if (composerImpl.S) {
                composerImpl.k(factory)
            } else {
                composerImpl.q0()
            }
            B_2.w(composerImpl, overlayPolicy, setMeasurePolicy)
            B_2.w(composerImpl, overlayLocals, setLocals)
            if (composerImpl.S || composerImpl.Q() != overlayKeyHash) {
                org.bouncycastle.jcajce.provider.asymmetric.a_2.u(overlayKeyHash, composerImpl, overlayKeyHash, setKeyHash)
            }
            B_2.w(composerImpl, overlayMaterialized, setModifier)
            m8.r_2.h(composerImpl, 0)
            // The two q(true) calls match the two g0() calls above, and the last q(false) matches
            // c0(-79376625); reordering or dropping one breaks that pairing.
            composerImpl.q(true)
            composerImpl.q(true)
            composerImpl.q(false)
        } else if (state == WrappedState) {
            val composerImpl = composer as r_2
            composerImpl.c0(-78907936)
            // ContentLambda kind 0 calls W() instead of content when (flags and 0xb) == 2 and F()
            // is true; the 6 goes to md.b_2.g unchanged.
            md.b_2.g(X0.j_2.e(1757718779, composerImpl, ContentLambda(content, 0, 0.toByte())), composerImpl, 6)
            composerImpl.q(false)
        } else {
            val composerImpl = composer as r_2
            // Even this branch opens and closes its own c0 region, so every state leaves the same
            // pairing.
            composerImpl.c0(-78799994)
            composerImpl.q(false)
        }
        return Unit
    }
}
