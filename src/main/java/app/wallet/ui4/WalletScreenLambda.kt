/*
 * Dispatches on kind to one of four bound callbacks. Kind 0 draws the wallet list screen, kind 1
 * the detail screen for one wallet, and kind 2 reacts to lifecycle events; any other kind applies
 * a drag to a scrollable state. The arg fields hold the values captured for the chosen kind, and
 * p1 and p2 must match the types that kind casts them to.
 */
package app.wallet.ui4

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.gesture.DragHolder
import app.gesture.DragState
import app.ui.control.ControllerScope
import app.ui.root.LifecycleCloseJob
import app.ui.viewmodel.ViewModelRef
import app.wallet.detail.DisconnectHandler
import app.wallet.nav.BackHandler
import app.wallet.ui.WalletDetailContent
import app.wallet.ui.WalletScreenContent
import com.valtatix.android.internal.common.modal.data.model.Wallet
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import session.model.Wallet as WalletModel

class WalletScreenLambda(
    val arg0: Any?,
    val arg1: Any?,
    val arg2: Any?,
    val kind: Int
) : Function2<Any?, Any?, Unit> {

    // Always builds the wallet screen content variant; the flags are ignored
    constructor(
        wallets: List<WalletModel>,
        selectedWallet: WalletModel?,
        onWalletSelected: Function1<WalletModel, Unit>,
        flags: Int
    ) : this(wallets as Any?, selectedWallet as Any?, onWalletSelected as Any?, 0)

    override fun invoke(p1: Any?, p2: Any?) {
        when (kind) {
            0 -> WalletScreenContent(
                wallets = arg0 as List<WalletModel>,
                selectedWallet = arg1 as WalletModel?,
                onWalletSelected = arg2 as Function1<WalletModel, Unit>,
                composer = p1 as Composer,
                changed = updateChangedFlags(73)
            )
            1 -> {
                val composer = p1 as Composer
                // Recomposition is skipped when p2 masked with 0xb equals 2 and the composer
                // allows skipping; otherwise the detail content is composed.
                if (((p2 as Number).toInt() and 0xb) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    WalletDetailContent(
                        wallet = arg0 as Wallet,
                        onDisconnect = arg1 as DisconnectHandler,
                        onBack = arg2 as BackHandler,
                        composer = composer,
                        changed = 8
                    )
                }
            }
            2 -> {
                val owner = p1 as LifecycleOwner
                val event = p2 as Lifecycle.Event
                val scope = arg0 as CoroutineScope
                val snapshotRef = arg1 as ControllerScope
                val activity = arg2 as ViewModelRef
                // A close job is launched for every lifecycle event received; the owner argument
                // is not read.
                scope.launch(block = LifecycleCloseJob(event, snapshotRef, activity, null))
            }
            else -> {
                val dragChange = (p1 as Number).toFloat()
                val settings = arg0 as Ref.FloatRef
                // settings.element accumulates the drag already consumed, so delta is only the
                // part of the total drag not yet applied. Example: with element 10 and dragChange
                // 25, delta is 15.
                val delta = dragChange - settings.element
                val dragState = arg1 as DragState
                val outState = arg2 as DragHolder
                val scaledDelta = dragState.adjustDirection(delta)
                val floored = dragState.toOffset(scaledDelta)
                val target = outState.state
                val updated = DragState.applyScroll(target, target.scrollScope, floored, 1)
                val normalized = dragState.toDelta(updated)
                val consumed = dragState.adjustDirection(normalized)
                // Only the converted amount that applyScroll reports back is added. If that amount
                // is 5 of the 15, element becomes 15, and the next call retries the remaining
                // drag.
                settings.element += consumed
            }
        }
    }
}
