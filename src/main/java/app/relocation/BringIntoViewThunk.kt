/*
 * Bundles four unrelated deferred actions into one function object, chosen by kind. The three
 * fields are cast differently for each kind, so kind and values must match or a ClassCastException
 * follows. The secondary constructor always selects kind 0.
 */
package app.relocation

import actions.IndexedAction
import callbacks.ModalController
import com.valtatix.android.internal.common.modal.data.model.Wallet
import com.valtatix.android.internal.common.model.Pairing
import geometry.Bounds
import kotlin.jvm.internal.K_2
import nodes.LayoutCoordinator
import nodes.NodeDrawScope
import outline.OutlinedNode
import session.SessionProposalDelegate
import units.IntSizeChecks
import wallets.WalletLauncher

class BringIntoViewThunk(
    private val target: Any?,
    private val value: Any?,
    private val block: Any?,
    private val kind: Int,
) : () -> Any? {

    constructor(
        requestBringer: BringIntoViewResponderNode,
        coordinates: LayoutCoordinator,
        block: () -> Bounds?,
    ) : this(requestBringer, coordinates, block, 0)

    override fun invoke(): Any? {
        when (kind) {
            // Computes the requested rect in local bounds, then moves it by the negated scroll
            // offset the content reports for it. The result is the rect where it will sit after
            // scrolling. It returns null when no local rect exists.
            0 -> {
                val node = target as BringIntoViewResponderNode
                val coordinates = value as LayoutCoordinator
                val boundsBlock = block as () -> Bounds?
                val requestRect = BringIntoViewResponderNode.localBounds(node, coordinates, boundsBlock) ?: return null

                val scrollContent = node.scrollContent
                // A zero packed viewport size means the parents have not been placed yet, so there
                // is no viewport to measure against.
                if (IntSizeChecks.isEqual(scrollContent.viewportSize, 0L)) {
                    throw IllegalStateException(
                        "Expected BringIntoViewRequester to not be used before parents are placed."
                    )
                }
                // Flipping both sign bits negates the packed offset.
                return requestRect.translate(
                    scrollContent.scrollOffset(requestRect, scrollContent.viewportSize) xor
                        0x8000000080000000uL.toLong()
                )
            }

            // Opens the wallet by name in "web" mode and passes an IndexedAction of kind 2 that
            // carries the modal controller and the wallet.
            1 -> {
                val launcher = target as WalletLauncher
                val wallet = value as Wallet
                val name = wallet.name
                wallet.linkMode
                launcher.open(name, "web", IndexedAction(2, block as ModalController, wallet))
                return Unit
            }

            // Builds the shape's outline for the current draw size and layout direction, and
            // stores it in the shared ref for the caller to read.
            2 -> {
                val ref = target as K_2<Any?>
                val outlined = value as OutlinedNode
                val scope = block as NodeDrawScope
                ref.a = outlined.shape.createOutline(
                    scope.drawScope.size,
                    scope.layoutDirection,
                    scope
                )
                return Unit
            }

            else -> {
                // Logs the pairing topic before running the block, so the log line comes first
                // even if the block throws.
                val delegate = target as SessionProposalDelegate
                val pairing = value as Pairing
                delegate.logger.log("Session proposal sent successfully, topic: ${pairing.topic}")
                (block as () -> Any?)()
                return Unit
            }
        }
    }
}
