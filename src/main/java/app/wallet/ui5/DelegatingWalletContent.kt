/*
 * Holds the arguments for one of two composables and calls it when invoked with a Composer. Type 0
 * calls WalletList with wallets and click actions, and type 1 calls ShapedContainer with a shape,
 * a modifier and a content slot. The incoming flags are not read. The stored changed value goes
 * through B_2.z with its lowest bit set.
 */
package app.wallet.ui5

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import app.ui.action.WalletClickAction
import app.ui.composable.ComposableSlot
import app.ui.modifier.UiModifier
import app.ui.node.ClickAction
import app.ui.shape.CornerShape
import app.wallet.image.ShapedContainer
import app.wallet.list.WalletList
import com.valtatix.android.internal.common.modal.data.model.Wallet
import kotlin.jvm.functions.Function2

class DelegatingWalletContent private constructor(
    private val type: Int,
    private val splashScreen: Any,
    private val viewModel: Any,
    private val composePage: Any,
    private val resId: Int,
    private val position: Int
) : Function2<Composer, Int, Unit> {

    constructor(shape: CornerShape, modifier: UiModifier, content: ComposableSlot, changed: Int, defaults: Int) :
        this(1, shape, modifier, content, changed, defaults)

    /**
     * The order differs from the parameter list: wallets, onWalletClick and onClick fill the
     * object fields, count goes to resId and changed goes to position.
     */
    constructor(wallets: List<Wallet>, count: Int, onWalletClick: WalletClickAction, onClick: ClickAction, changed: Int) :
        this(0, wallets, onWalletClick, onClick, count, changed)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, flags: Int) {
        when (type) {
            0 -> WalletList(
                splashScreen as List<Wallet>,
                resId,
                viewModel as WalletClickAction,
                composePage as ClickAction,
                composer,
                B_2.z(position or 1)
            )
            else -> ShapedContainer(
                splashScreen as CornerShape,
                viewModel as UiModifier,
                composePage as ComposableSlot,
                composer,
                B_2.z(resId or 1),
                position
            )
        }
    }
}
