/*
 * Renders the wallet at the index Compose passes in. Type 0 renders it as a WalletListItem with a
 * WalletClickAction, and type 1 as a WalletGridItem with a Function1. It first fills in missing
 * change bits for the scope and index, then skips when nothing changed.
 */
package app.wallet.ui5

import androidx.compose.runtime.Composer
import app.function.Function4
import app.ui.action.WalletClickAction
import app.wallet.image.WalletGridItem
import app.wallet.list.WalletListItem
import com.valtatix.android.internal.common.modal.data.model.Wallet
import kotlin.jvm.functions.Function1

class WalletListItemContent private constructor(
    private val type: Int,
    private val tab: List<Wallet>,
    private val eventHub: Any
) : Function4<Any, Int, Composer, Int, Unit> {

    constructor(list: ArrayList<Wallet>, function: Function1<*, *>) : this(1, list, function)

    constructor(list: List<Wallet>, onWalletClick: WalletClickAction) : this(0, list, onWalletClick)

    override fun invoke(scope: Any, index: Int, composer: Composer, changed: Int) {
        var flags = changed
        // Bits 6 belong to the scope and bits 0x30 to the index. When the caller left them at
        // zero, the composer decides: 4 or 32 means changed, and 2 or 16 means unchanged.
        if ((changed and 6) == 0) {
            flags = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            flags = flags or (if (composer.changed(index)) 32 else 16)
        }

        // Skips only when the scope reads 2, the index reads 16, bit 0x80 is set and bit 1 is
        // clear.
        if ((flags and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        when (type) {
            0 -> {
                val wallet = tab[index]
                composer.startReplaceableGroup(-1458427515)
                WalletListItem(wallet, eventHub as WalletClickAction, composer, 8)
                composer.endReplaceableGroup()
            }
            else -> {
                val wallet = tab[index]
                composer.startReplaceableGroup(-33530124)
                WalletGridItem(wallet, eventHub as Function1<*, *>, composer, 8)
                composer.endReplaceableGroup()
            }
        }
    }
}
