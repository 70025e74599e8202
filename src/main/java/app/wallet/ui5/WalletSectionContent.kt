/*
 * Holds the arguments for one of two calls and makes it when invoked with a Composer. Type 0 draws
 * a single WalletListItem from a wallet and a click action, and type 1 calls a_2.a with a modifier
 * and a Function1. Both pass the stored changed value through B_2.z with its lowest bit set.
 */
package app.wallet.ui5

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import app.ui.action.WalletClickAction
import app.ui.modifier.UiModifier
import app.wallet.list.WalletListItem
import com.valtatix.android.internal.common.modal.data.model.Wallet
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

class WalletSectionContent private constructor(
    private val type: Int,
    private val list: Any,
    private val items: Any,
    private val columnItems: Int
) : Function2<Composer, Int, Unit> {

    constructor(wallet: Wallet, onWalletClick: WalletClickAction, changed: Int) :
        this(0, wallet, onWalletClick, changed)

    /**
     * The function is kept in list and the modifier in items, the reverse of what the names
     * suggest.
     */
    constructor(function: Function1<*, *>, modifier: UiModifier, changed: Int) :
        this(1, function, modifier, changed)

    override fun invoke(composer: Composer, flags: Int) {
        when (type) {
            0 -> WalletListItem(
                list as Wallet,
                items as WalletClickAction,
                composer,
                B_2.z(columnItems or 1)
            )
            else -> androidx.compose.ui.viewinterop.a_2.a(
                B_2.z(columnItems or 1),
                composer,
                items as UiModifier,
                list as Function1<*, *>
            )
        }
    }
}
