/*
 * Holds the arguments for one of two composables and calls it when Compose invokes it with a
 * Composer. Type 0 calls WalletListSection from a wallet list, and type 1 calls WalletStateContent
 * from a content state. Each secondary constructor fixes the type and places its arguments in
 * shared untyped fields, so the field names do not describe what the fields hold.
 */
package app.wallet.ui5

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import app.ui.action.WalletClickAction
import app.ui.node.ClickAction
import app.wallet.image.WalletStateContent
import app.wallet.list.WalletListSection
import app.wallet.state.ContentState
import app.wallet.state.StateAction
import com.valtatix.android.internal.common.modal.data.model.Wallet
import java.io.Serializable
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

class DelegatingItemContent private constructor(
    private val type: Int,
    private val params: Any,
    private val weight: Int,
    private val screenW: Serializable,
    private val executable: Function0<Unit>,
    private val cookie: Int
) : Function2<Composer, Int, Unit> {

    /**
     * Count goes to weight, the two click actions to screenW and executable, and changed to
     * cookie.
     */
    constructor(list: List<Wallet>, count: Int, onWalletClick: WalletClickAction, onClick: ClickAction, changed: Int) :
        this(0, list, count, onWalletClick, onClick, changed)

    /**
     * Changed goes to weight and defaults to cookie, the reverse of the list constructor's layout.
     */
    constructor(state: ContentState, action: StateAction, function: Function0<Unit>, changed: Int, defaults: Int) :
        this(1, state, changed, action, function, defaults)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, flags: Int) {
        when (type) {
            0 -> WalletListSection(
                params as List<Wallet>,
                weight,
                screenW as WalletClickAction,
                executable as ClickAction,
                composer,
                B_2.z(cookie or 1)
            )
            else -> WalletStateContent(
                params as ContentState,
                screenW as StateAction,
                executable,
                composer,
                B_2.z(weight or 1),
                cookie
            )
        }
    }
}
