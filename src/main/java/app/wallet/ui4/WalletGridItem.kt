/*
 * Renders one wallet card for a lazy-grid cell, looking up the wallet by the cell index in the
 * captured list. It first folds Compose change flags for the scope and the index into dirty, then
 * lets the composer skip the cell when nothing it reads has changed. Otherwise it emits the card
 * inside a replaceable group.
 */
package app.wallet.ui4

import androidx.compose.runtime.Composer
import app.coroutines2.WalletClickLambda
import app.lazy.scroll.LazyItemScope
import app.wallet.card.WalletCard
import app.wallet.mapping.WalletDataMapper
import session.model.Wallet as WalletModel

class WalletGridItem(
    val wallets: List<WalletModel>,
    val selectedWallet: WalletModel?,
    val onClick: (WalletModel) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(lazyItemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // When changed does not already report the scope's state, the composer is asked whether
        // lazyItemScope changed.
        var dirty = if ((changed and 6) == 0) {
            (if (composer.changed(lazyItemScope)) 4 else 2) or changed
        } else {
            changed
        }
        // The same is done for index: it is compared with the previous composition only when
        // changed carries no state for it.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Nothing relevant changed: reuse the previous composition of this item
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val wallet = wallets[index]
            composer.startReplaceableGroup(2136928216)
            // Selection is decided by comparing ids, so a different instance of the selected
            // wallet still shows as selected; the click lambda captures this wallet, so onClick
            // receives it.
            WalletCard(
                wallet = WalletDataMapper.toWalletData(wallet.source),
                isSelected = wallet.id == selectedWallet?.id,
                name = wallet.name,
                showBadge = true,
                onClick = WalletClickLambda(4, onClick, wallet),
                composer = composer,
                changed = 3072,
                defaults = 0
            )
            // Must pair with startReplaceableGroup above to keep the composer's groups balanced.
            composer.endReplaceableGroup()
        }
    }
}
