/*
 * Holds an action item, a click callback and flags; invoke forwards them with the composer to
 * k_2.l, ignoring changed and setting bit 0 of the flags.
 */
package walletui

import actions.ActionItem
import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer

class WalletActionButtonContent(
    private val model: ActionItem,
    private val onClick: Function0<Unit>,
    private val changedFlags: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) =
        org.slf4j.helpers.k_2.l(model, onClick, composer, B_2.z(changedFlags or 1))
}
