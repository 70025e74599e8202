/*
 * Captures the arguments of one of three composable calls and replays that call when invoked as a
 * (Composer, Int) function. Each constructor fixes kind and stores its values in primary,
 * secondary and tertiary. invoke casts them back by kind, so the branch and the stored types must
 * match or the cast throws. The incoming Int is ignored: every branch passes the saved
 * changedFlags with bit 0 set.
 */
package app.sign.di

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.valtatix.android.internal.common.modal.data.model.Wallet

class ActionLambda private constructor(
    private val kind: Int,
    val primary: Any,
    val secondary: Any,
    val onAction: () -> Unit,
    val tertiary: uc.g_2,
    val changedFlags: Int,
) : (Composer, Int) -> Unit {

    constructor(state: O9.h_2, wallet: Wallet, onAction: () -> Unit, options: Kd.x_2, changedFlags: Int) :
        this(1, state, wallet, onAction, options, changedFlags)

    constructor(params: b2.P_2, onAction: () -> Unit, data: u0.d_2, config: B1.C1, changedFlags: Int) :
        this(2, params, data, onAction, config, changedFlags)

    /**
     * Kind 0 stores modifier as primary and content as tertiary, which are the slots its invoke
     * branch reads.
     */
    constructor(onAction: () -> Unit, modifier: Modifier, style: b2.E_2, content: X0.i_2, changedFlags: Int) :
        this(0, modifier, style, onAction, content, changedFlags)

    override fun invoke(p1: Composer, p2: Int) {
        when (kind) {
            0 -> {
                val modifier = primary as Modifier
                val style = secondary as b2.E_2
                val content = tertiary as X0.i_2
                val flags = updateChangedFlags(changedFlags or 1)
                R1_2.a(onAction, modifier, style, content, p1, flags)
            }

            1 -> {
                val state = primary as O9.h_2
                val wallet = secondary as Wallet
                val options = tertiary as Kd.x_2
                val flags = updateChangedFlags(changedFlags or 1)
                T7.b_2.k(state, wallet, onAction, options, p1, flags)
            }

            else -> {
                // Any kind other than 0 or 1 lands here, which is kind 2 from the second
                // constructor.
                val params = primary as b2.P_2
                val data = secondary as u0.d_2
                val config = tertiary as B1.C1
                val flags = updateChangedFlags(changedFlags or 1)
                u0.u_2.d(params, onAction, data, config, p1, flags)
            }
        }
    }
}
