/*
 * Wraps a call to WalletGrid as a composable two-argument function, binding the items, selection,
 * modifier and selection callback at construction so the caller supplies only the Composer.
 */
package app.wallet.ui4

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import app.ui.modifier.ModifierChain
import app.wallet.callbacks.MultiLambdaRef
import app.wallet.ui.WalletGrid
import session.model.Wallet as WalletModel
import kotlin.jvm.functions.Function2

class WalletGridLambda(
    val items: List<WalletModel>,
    val selectedItem: WalletModel?,
    val modifier: ModifierChain,
    val onSelect: MultiLambdaRef,
    flags: Int
) : Function2<Composer, Int, Unit> {

    /**
     * p2 is not read; the changed value always comes from updateChangedFlags(73), and the flags
     * constructor parameter is not stored.
     */
    override fun invoke(p1: Composer, p2: Int) {
        WalletGrid(
            items = items,
            selectedItem = selectedItem,
            modifier = modifier,
            onSelect = onSelect,
            composer = p1,
            changed = updateChangedFlags(73)
        )
    }
}
