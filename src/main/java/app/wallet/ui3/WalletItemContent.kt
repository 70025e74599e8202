/*
 * Renders one row of a lazy wallet list, picking the entry by index and marking it selected when
 * its id matches the selected wallet. Change bits for scope and index are filled in only when the
 * caller left them unset. A WalletRow is then emitted whose click reports that entry to onSelect.
 */
package app.wallet.ui3

import androidx.compose.runtime.Composer
import androidx.compose.runtime.r_2
import imaging.IconModels
import kotlin.jvm.internal.Lambda
import lazyitems.ItemScope
import model.WalletEntry
import rows.WalletRows

class WalletItemContent(
  @JvmField val wallets: List<WalletEntry>,
  @JvmField val selectedWallet: WalletEntry,
  @JvmField val onSelect: (WalletEntry) -> Unit
) : Lambda<Unit>(4), (ItemScope, Int, Composer, Int) -> Unit {

  override fun invoke(scope: ItemScope, index: Int, composer: Composer, changed: Int) {
    var flags = changed

    // With changed = 128, f(scope) false and d(index) false, flags becomes 128 | 2 | 16 = 146,
    // which matches the check below.
    if (((flags and 6) == 0)) {
      flags = flags or if (((composer as r_2).f(scope))) 4 else 2
    }

    if (((flags and 48) == 0)) {
      flags = flags or if (((composer as r_2).d(index))) 32 else 16
    }

    // Nothing changed: skip recomposition of this row
    if ((flags and 147) == 146) {
      val composerImpl = composer as r_2
      if (composerImpl.F()) {
        composerImpl.W()
        return
      }
    }

    // An index outside wallets throws IndexOutOfBoundsException.
    val item = wallets[index]
    val composerImpl = composer as r_2
    composerImpl.c0(1590645718)

    // Selection compares ids, so a different object with the same id still counts as selected.
    val isSelected = item.id == selectedWallet.id
    val label = item.name
    val imageModel = IconModels.from(item.icon)

    // The lambda captures this row's item, so each row reports its own entry.
    val toggleCallback = { onSelect(item) }
    WalletRows.WalletRow(
      imageModel,
      isSelected,
      label,
      false,
      toggleCallback,
      composerImpl,
      0,
      8
    )
    composerImpl.q(false)
  }
}
