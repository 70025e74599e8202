/*
 * Starts a text input session for a modifier node: it checks the node is attached, finds its owner
 * and layout node, rejects any interceptor supplied through the defaultSession composition local,
 * then hands the block to the owner view. Both functions return Nothing, so they can only end by
 * throwing, cancellation included.
 */
package app.dispatch

import app.node.SessionHost
import app.node.requireLayoutNode
import app.node.requireOwner
import app.textinput.TextInputBlock
import app.textinput.TextInputModifierNode
import app.ui.ModifierNode

object TextInputSessions {
    // Composition local for an optional session interceptor; nothing is provided by default
    val defaultSession = androidx.compose.runtime.B1_2<Any?> { null }

    suspend fun establishTextInputSession(
        node: TextInputModifierNode,
        block: TextInputBlock
    ): Nothing {
        // An unattached node fails with IllegalArgumentException before its owner is looked up.
        require(
            (node as ModifierNode).node.isAttached
        ) { "establishTextInputSession called from an unattached node" }
        val session = requireOwner(node)
        val localMap = requireLayoutNode(node).compositionLocalMap
        // any provided interceptor cannot be used here
        if (androidx.compose.runtime.B_2.s(localMap, defaultSession) != null) {
            throw ClassCastException()
        }
        awaitSession(session, block)
    }

    /**
     * session must be an OwnerView, otherwise ClassCastException is thrown.
     */
    suspend fun awaitSession(
        session: SessionHost,
        function: Function2<Any?, Any?, Any?>
    ): Nothing {
        (session as OwnerView).start(function)
    }

}
