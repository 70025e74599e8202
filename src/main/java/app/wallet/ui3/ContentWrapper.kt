/*
 * Holds the arguments for a wallet selection screen and replays them into
 * WalletScreens.WalletSelection each time it is invoked.
 */
package app.wallet.ui3

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import kotlin.jvm.internal.Lambda
import model.WalletEntry
import node.NodeOwner
import screens.WalletScreens
import walletstate.SelectionState

class ContentWrapper(
  @JvmField val list: List<WalletEntry>,
  @JvmField val selected: WalletEntry,
  @JvmField val nodeOwner: NodeOwner,
  @JvmField val snapshot: SelectionState,
  @JvmField val flags: Int
) : Lambda<Unit>(2), (Composer, Int) -> Unit {

  /**
   * The incoming arg is ignored. Each call passes the stored flags with bit 1 set through B_2.z,
   * together with the same captured list, selection, owner and snapshot.
   */
  override fun invoke(composer: Composer, arg: Int) {
    val updatedFlags = B_2.z(flags or 1)
    WalletScreens.WalletSelection(list, selected, nodeOwner, snapshot, composer, updatedFlags)
  }
}
