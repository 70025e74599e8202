/*
 * Kind picks one of four behaviours, and payload is cast to whatever that branch needs. Kinds 0 to
 * 2 treat the first argument as a Composer: 0 passes a Presenter to k_2.b, 1 passes a String to
 * m4_2.b, and 2 invokes an i_2. Any other kind treats the arguments as a W_2 node and a function,
 * and calls f0 with a G_2 built from the q0_2 payload. A payload or argument of the wrong type for
 * the kind throws ClassCastException.
 */
package walletui

import A1.W_2
import I1.p_2
import O0.d0_2
import O0.m4_2
import X0.i_2
import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.r_2
import androidx.compose.ui.Modifier
import screens.Presenter
import y1.G_2
import y1.q0_2

class WalletLambdaContent(
    private val payload: Any?,
    private val kind: Int
) : Function2<Any?, Any?, Unit> {

    // This overload always selects kind 0, whatever number is passed
    constructor(presenter: Presenter, @Suppress("UNUSED_PARAMETER") ignoredKind: Int) : this(presenter as Any?, 0)

    override fun invoke(first: Any?, second: Any?) {
        when (kind) {
            0 -> {
                val composer = first as Composer
                org.slf4j.helpers.k_2.b(payload as Presenter, composer, B_2.z(9))
            }
            1 -> {
                val composer = first as Composer
                val flags = (second as Number).toInt()
                // and 3 keeps the two low bits; a result of 2 with F() true leads to W() instead
                // of m4_2.b, e.g. flags 6 qualify and 7 do not.
                if ((flags and 3) == 2 && (composer as r_2).F()) composer.W()
                else m4_2.b(
                    payload as String,
                    p_2.a(Modifier, d0_2.a),
                    0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    composer, 0, 0, 131068
                )
            }
            2 -> {
                val composer = first as Composer
                val flags = (second as Number).toInt()
                // 0xb keeps bits 0, 1 and 3, so flags 2 or 6 qualify but 10 does not.
                if ((flags and 0xb) == 2 && (composer as r_2).F()) composer.W()
                else (payload as i_2).invoke(composer, 0)
            }
            else -> {
                val node = first as W_2
                val function = second as Function2<*, *, *>
                // a() is called once, and key is read from the same returned object that is passed
                // to G_2.
                val state = (payload as q0_2).a()
                val key = state.q
                node.f0(G_2(state, function, key))
            }
        }
    }
}
