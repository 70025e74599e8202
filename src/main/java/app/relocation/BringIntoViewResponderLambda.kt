/*
 * Finds the nearest ancestor under the responder traverse key, or else a default parent, and asks
 * it to bring this node's coordinator into view with the responder thunk. It returns early when
 * either node is detached.
 */
package app.relocation

import nodes.NodeTraversal

internal class BringIntoViewResponderLambda(
        val requestBringer: BringIntoViewResponderNode,
        val responder : BringIntoViewThunk,
) {


    suspend operator fun invoke() {
        val node = requestBringer
        if (!node.isAttached || !node.node.isAttached) return
        val parent = NodeTraversal.findAncestor(node, BringIntoViewResponderNode.TraverseKey) as BringIntoViewParent?
            ?: DefaultBringIntoViewParent(node)
        parent.bringChildIntoView(NodeTraversal.requireCoordinator(node), responder)
    }

    }
