/*
 * Implements six two-argument lambdas picked by kind, each reading first and second as its own
 * inputs. Kinds 0 and 3 forward to other composables and the default kind gates content on a
 * Boolean. Kind 1 places second's content in a node whose modifier uses O0.p_2 values, and kind 2
 * builds a tile for a Wallet from its image URL, an extra call when installed, and its name. Kind
 * 4 takes two numbers and updates field a of first.
 */
package app.wallet.ui2

import B1.y_2
import J0.U0_2
import K.C_2
import androidx.compose.runtime.B_2
import androidx.compose.runtime.b1_2
import androidx.compose.runtime.m
import androidx.compose.runtime.p1_2
import androidx.compose.runtime.r_2
import com.valtatix.android.internal.common.modal.data.model.Wallet
import i1.U_2
import kotlin.jvm.internal.H_2
import kotlin.jvm.internal.Lambda
import v0.i0_2
import y0.D_2
import y0.d0_2
import y0.h0_2
import y0.l0_2
import y0.u_2
import y1.o0_2

class WalletContentLambda(
    val kind: Int,
    val first: Any?,
    val second: Any?,
) : Lambda<Any?>(2), Function2<Any?, Any?, Any?> {

    /**
     * The argument order differs from the primary constructor and the Int is dropped, so callers
     * pass kind third.
     */
    constructor(first: Any?, ignored: Int, kind: Int, second: Any?) : this(kind, first, second)

    /**
     * Gives kind 2, with first as the callback and second as the Wallet.
     */
    constructor(onWalletClick: Function1<*, *>, wallet: Wallet) : this(2, onWalletClick, wallet)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
            0 -> {
                val composer = p1 as m
                (p2 as Number).toInt()
                // The flags from p2 are discarded and B_2.z(9) is always passed.
                M.c_2.e(first as Y8.l, second as ContentState, composer, B_2.z(9))
                Unit
            }
            1 -> {
                val composer = p1 as m
                // This uses mask 3, unlike 0xb in kind 2: flags 2 or 6 give 2 and allow W() when
                // F() is true, while flags 3 give 3 and always build the node.
                if (((p2 as Number).toInt() and 3) == 2 && (composer as r_2).F()) {
                    (composer as r_2).W()
                } else {
                    val width = O0.p_2.c
                    val height = O0.p_2.d
                    // first must be a d0_2; it is applied to a modifier built from b1.p_2.a,
                    // O0.p_2.c and O0.p_2.d.
                    val modifier = androidx.compose.foundation.layout.a_2.k(
                        androidx.compose.foundation.layout.c_2.a(b1.p_2.a, width, height),
                        first as d0_2,
                    )
                    val arrangement = y0.o_2.e
                    val content = second as Ic.m
                    val composerImpl = composer as r_2
                    // d0 is called three times before content, and only one q(false) follows it,
                    // with C_2.t(true, false, false) ending the sequence; keep both sides in step
                    // when adding or removing a call.
                    composerImpl.d0(693286680)
                    val measurePolicy = h0_2.a(arrangement, b1.c_2.k, composerImpl, 54)
                    composerImpl.d0(-1323940314)
                    val keyHash = composerImpl.T.hashCode()
                    val locals = composerImpl.l()
                    val factory = A1.o_2.b
                    val materializer = o0_2.j(modifier)
                    composerImpl.g0()
                    if (composerImpl.S) {
                        composerImpl.k(factory)
                    } else {
                        composerImpl.q0()
                    }
                    B_2.w(composerImpl, measurePolicy, A1.o_2.e)
                    B_2.w(composerImpl, locals, A1.o_2.d)
                    val setKeyHash = A1.o_2.f
                    // a_2.u rewrites the hash only when S is true or Q() no longer matches it.
                    if (composerImpl.S || composerImpl.Q() != keyHash) {
                        org.bouncycastle.jcajce.provider.asymmetric.a_2.u(keyHash, composerImpl, keyHash, setKeyHash)
                    }
                    // The materializer from o0_2.j(modifier) runs after the measure policy and
                    // locals are set and before content.
                    materializer.invoke(b1_2(composerImpl), composerImpl, 0)
                    composerImpl.d0(2058660585)
                    // second is an Ic.m, invoked with l0_2.a, the composer and 6.
                    content.invoke(l0_2.a, composerImpl, 6)
                    composerImpl.q(false)
                    C_2.t(composerImpl, true, false, false)
                }
                Unit
            }
            2 -> {
                val composer = p1 as m
                val intValue = (p2 as Number).toInt()
                val wallet = second as Wallet
                // 0xb masks the flags: 2 or 6 give 2 and, when F() is true, W() replaces the whole
                // tile.
                if ((intValue and 0xb) == 2 && (composer as r_2).F()) {
                    (composer as r_2).W()
                } else {
                    val width = 76f
                    val modifierCompanion = b1.p_2.a
                    // 76f and 96f size the tile; 56f further down sizes the icon.
                    val sizeModifier = androidx.compose.foundation.layout.c_2.f(
                        androidx.compose.foundation.layout.c_2.r(modifierCompanion, width),
                        96f,
                    )
                    val composerImpl = composer as r_2
                    composerImpl.c0(-901919385)
                    val colorsLocal = R9.j_2.b
                    val colors = composerImpl.j(colorsLocal) as R9.a_2
                    composerImpl.q(false)
                    // The tile modifier takes colors.r with U_2.a, then a_2.f gets a B1.y_2
                    // holding the callback from first and this wallet, so each tile carries its
                    // own wallet.
                    val clickableModifier = androidx.compose.foundation.a_2.f(
                        androidx.compose.foundation.a_2.b(sizeModifier, colors.r, U_2.a),
                        false, null, y_2(first as Function1<*, *>, wallet), 7,
                    )
                    val columnPolicy = D_2.a(y0.o_2.e, b1.c_2.n, composer, 54)
                    // This hash comes from B_2.j(composer), not from T.hashCode() as in kind 1,
                    // but it is compared with Q() in the same way.
                    val columnKeyHash = B_2.j(composer)
                    val columnLocals = composerImpl.l()
                    val columnModifier = b1.a_2.c(composer, clickableModifier)
                    val factory = A1.o_2.b
                    composerImpl.g0()
                    if (composerImpl.S) {
                        composerImpl.k(factory)
                    } else {
                        composerImpl.q0()
                    }
                    val setMeasurePolicy = A1.o_2.e
                    B_2.w(composer, columnPolicy, setMeasurePolicy)
                    val setLocals = A1.o_2.d
                    B_2.w(composer, columnLocals, setLocals)
                    val setKeyHash = A1.o_2.f
                    if (composerImpl.S || composerImpl.Q() != columnKeyHash) {
                        org.bouncycastle.jcajce.provider.asymmetric.a_2.u(columnKeyHash, composerImpl, columnKeyHash, setKeyHash)
                    }
                    val setModifier = A1.o_2.c
                    B_2.w(composer, columnModifier, setModifier)
                    // A second node, nested in the column, holds the icon; it reuses factory and
                    // the same setters.
                    val boxPolicy = u_2.e(b1.c_2.a, false)
                    val boxKeyHash = B_2.j(composer)
                    val boxLocals = composerImpl.l()
                    val boxModifier = b1.a_2.c(composer, modifierCompanion)
                    composerImpl.g0()
                    if (composerImpl.S) {
                        composerImpl.k(factory)
                    } else {
                        composerImpl.q0()
                    }
                    B_2.w(composer, boxPolicy, setMeasurePolicy)
                    B_2.w(composer, boxLocals, setLocals)
                    if (composerImpl.S || composerImpl.Q() != boxKeyHash) {
                        org.bouncycastle.jcajce.provider.asymmetric.a_2.u(boxKeyHash, composerImpl, boxKeyHash, setKeyHash)
                    }
                    B_2.w(composer, boxModifier, setModifier)
                    val imageUrl = wallet.imageUrl
                    val iconModifier = androidx.compose.foundation.layout.c_2.n(modifierCompanion, 56f)
                    val cornerRadius = 16f
                    // D0.f_2.b(16f) is used both for the clip and inside q_2.q with 1f and
                    // iconColors.t, so both follow one radius.
                    val clippedModifier = W.j_2.O(iconModifier, D0.f_2.b(cornerRadius))
                    composerImpl.c0(-901919385)
                    val iconColors = composerImpl.j(colorsLocal) as R9.a_2
                    composerImpl.q(false)
                    n3.q_2.k(
                        imageUrl,
                        false,
                        n3.q_2.q(clippedModifier, 1f, iconColors.t, D0.f_2.b(cornerRadius)),
                        composer,
                        0,
                    )
                    // The c0(1032152018)/q(false) pair runs whether or not the wallet is
                    // installed; only n3.q_2.c depends on it, so both cases keep the same pairing.
                    composerImpl.c0(1032152018)
                    if (wallet.isWalletInstalled) {
                        n3.q_2.c(composer, 6)
                    }
                    composerImpl.q(false)
                    // This matches the box node's g0(); the column's g0() is matched by the final
                    // q(true) after the name.
                    composerImpl.q(true)
                    // n1.b_2.c(8f) sits between the icon box and the name, inside the column.
                    n1.b_2.c(8f, composer, 6)
                    val name = wallet.name
                    composerImpl.c0(1657966960)
                    val typography = composerImpl.j(R9.j_2.a) as R9.c_2
                    composerImpl.q(false)
                    val textStyle = typography.t
                    // wallet.name is drawn with typography.t, W1.k_2(3) and the literal option and
                    // flag ints exactly as given.
                    U0_2.b(
                        name, androidx.compose.foundation.layout.a_2.n(modifierCompanion, 2f, 0.0f, 2), 0L, 0L, 0L, W1.k_2(3),
                        0L, 2, false, 1, 0, textStyle, composer, 48, 3120, 54780,
                    )
                    composerImpl.q(true)
                }
                Unit
            }
            3 -> {
                val composer = p1 as m
                (p2 as Number).toInt()
                m7.a_2.b(first as String, second as String, composer, B_2.z(1))
                Unit
            }
            4 -> {
                val floatValue = (p1 as Number).toFloat()
                (p2 as Number).toFloat()
                // p1 is the new input and p2 is read but ignored. With a at 10 and p1 at 30,
                // second.a gets 20, and its result plus 10 is stored back into first.a.
                val offset = first as H_2
                val previous = offset.a
                offset.a = (second as i0_2).a(floatValue - previous) + previous
                Unit
            }
            else -> {
                val composer = p1 as m
                val intValue = (p2 as Number).toInt()
                // changed is false only when (p2 and 3) is 2, and flag keeps bit 0: p2 = 2 gives
                // false and 0, p2 = 3 gives true and 1. T uses these to choose between building
                // content and calling W().
                val changed = (intValue and 3) != 2
                val flag = intValue and 1
                val composerImpl = composer as r_2
                if (composerImpl.T(flag, changed)) {
                    // first must be a y1.B_2 whose f is a p1_2 holding a Boolean, or a cast
                    // throws.
                    val value = ((first as y1.B_2).f as p1_2).value as Boolean
                    val visible: Boolean = value
                    val content = second as Function2<Any?, Any?, Any?>
                    // f0 gets the value before g(visible) is called; when the value is false,
                    // content is skipped and n gets g's result instead; v() follows in both cases.
                    composerImpl.f0(value)
                    val groupChanged = composerImpl.g(visible)
                    if (visible) {
                        content.invoke(composerImpl, 0)
                    } else {
                        composerImpl.n(groupChanged)
                    }
                    composerImpl.v()
                } else {
                    composerImpl.W()
                }
                Unit
            }
        }
    }
}
