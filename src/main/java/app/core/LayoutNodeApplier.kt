/*
 * Implements the Compose Applier over a LayoutNode tree, and through the same three untyped fields
 * also serves as an AES-SIV key builder and a bounded image queue. The role an instance plays
 * depends on what root, current and stack hold: a root LayoutNode, the current node and an
 * ArrayList of ancestors for the applier; parameters, key material and an optional Int id for
 * build; a lock object, an ArrayDeque and an optional callback for the queue. Every method casts
 * the fields to its own role's types, so calling a method of another role throws
 * ClassCastException. Applier calls move through the tree with down and up and edit the children
 * of current.
 */
package app.core

import android.view.View

import java.lang.reflect.Method
import java.security.GeneralSecurityException
import java.util.ArrayDeque
import java.util.ArrayList

import androidx.compose.runtime.Applier
import app.checks.Preconditions
import app.core2.CapturedImage
import app.cryptoutil.Bytes
import app.daead.AesSivKey
import app.daead.AesSivParameters
import app.daead.AesSivVariant
import app.handlers.MultiModeCallback
import app.modifier.ModifierNode
import app.platform.ComposeHostView
import app.semantics.SemanticsIds
import app.semantics.SemanticsKeys
import app.tasks.SecretBytes
import app.viewinterop.ViewFactoryHolder
import com.google.crypto.tink.internal.OutputPrefixUtil

class LayoutNodeApplier : Applier<Any?> {
    @JvmField
    var root: Any? = null

    @JvmField
    var stack: Any? = null

    override var current: Any? = null

    constructor(
        first: Method,
        second: Method,
        third: Method,
    ) {
        root = first
        current = second
        stack = third
    }

    /**
     * Starts the applier at the root with an empty ancestor stack.
     */
    constructor(root: LayoutNode) {
        this.root = root
        stack = ArrayList<Any?>()
        current = root
    }

    /**
     * Leaves all three fields null until a caller sets them; until then build throws
     * IllegalArgumentException and the queue methods throw NullPointerException on root!!.
     */
    constructor()

    override fun move(
        from: Int,
        to: Int,
        count: Int,
    ) {
        (current as LayoutNode).move(
            from,
            to,
            count,
        )
    }

    override fun remove(
        index: Int,
        count: Int,
    ) {
        (current as LayoutNode).removeAt(index, count)
    }

    /**
     * Top-down insertion only checks that the instance is a LayoutNode; children are attached in
     * insertBottomUp.
     */
    override fun insertTopDown(
        index: Int,
        instance: Any?,
    ) {
        instance as LayoutNode
    }

    /**
     * Tells the root's owner that a batch of changes has ended; a root with no owner skips the
     * call.
     */
    override fun onEndChanges() {
        ((root as LayoutNode).owner as ComposeHostView?)?.onEndApplyChanges()
    }

    override fun insertBottomUp(
        index: Int,
        instance: Any?,
    ) {
        instance as LayoutNode
        (current as LayoutNode).insertAt(index, instance)
    }

    /**
     * Pushes the current node before descending so that up can restore it, which is why every down
     * needs a matching up.
     */
    override fun down(node: Any?) {
        (stack as ArrayList<Any?>).add(current)
        current = node
    }

    /**
     * Prepares the current, attached node for reuse by resetting its view, subcomposition,
     * modifier chain, semantics id and content-capture state, then re-attaches it and requests a
     * new layout.
     */
    override fun reuse() {
        val node: LayoutNode = current as LayoutNode
        val nodes: NodeChain = node.nodes
        // The check reports an illegal state when the node is not attached.
        if (!node.isAttached) {
            Preconditions.throwIllegalState("onReuse is only expected on attached node")
        }

        val holder: ViewFactoryHolder? = node.viewFactoryHolder
        if (holder != null) {
            val view: View = holder.view
            // A view that is still parented by its holder only runs the reuse action; a view that
            // has left the holder is added back to it.
            if (view.parent === holder) {
                holder.reuseAction.invoke()
            } else {
                holder.addView(view)
            }
        }

        node.subcompositionState?.reset(false)

        node.isCalculatingSemantics = false
        // A deactivated node only has its flag cleared; an active node goes through the three
        // modifier passes below.
        if (node.isDeactivated) {
            node.isDeactivated = false
        } else {
            // Resets, then detaches, then marks as detached every attached modifier node.
            var head: ModifierNode? = node.nodes.head
            var modifierNode: ModifierNode? = head

            while (modifierNode != null) {
                if (modifierNode.isAttached) {
                    modifierNode.reset()
                }
                modifierNode = modifierNode.child
            }

            modifierNode = head

            // Each pass walks the whole chain from head, so every attached node is reset before
            // any runs its detach lifecycle, and every detach runs before any node is marked
            // detached.
            while (modifierNode != null) {
                if (modifierNode.isAttached) {
                    modifierNode.runDetachLifecycle()
                }
                modifierNode = modifierNode.child
            }

            while (head != null) {
                if (head.isAttached) {
                    head.markAsDetached()
                }
                head = head.child
            }
        }

        val oldId: Int = node.semanticsId
        // A fresh id comes from the shared counter, and the owner's map is re-keyed from the old
        // id to the new one, so lookups by the old id now miss.
        node.semanticsId = SemanticsIds.counter.addAndGet(1)
        node.owner?.let { owner ->
            val hostView = owner as ComposeHostView
            hostView.layoutNodes.remove(oldId)
            hostView.layoutNodes.set(
                node.semanticsId,
                node,
            )
        }

        // Re-attachment walks from tail to head through parent, before the attach lifecycle runs
        // over the chain.
        var tailNode: ModifierNode? = nodes.tail
        while (tailNode != null) {
            tailNode.markAsAttached()
            tailNode = tailNode.parent
        }

        nodes.runAttachLifecycle()
        // Semantics are invalidated only when the chain has kind 8.
        if (nodes.hasKind(8)) {
            node.invalidateSemantics()
        }

        LayoutNode.requestRemeasureOrRelayout(node)

        val ownerAfterReuse: Owner? = node.owner
        if (ownerAfterReuse != null) {
            (ownerAfterReuse as ComposeHostView).let { hostView ->
                if (ComposeHostView.isContentCaptureSupported()) {
                    val manager = hostView.contentCaptureManager
                    if (manager != null) {
                        val managerView = manager.hostView
                        val session = manager.session
                        val pendingIds = manager.pendingIds

                        // Content capture is told the old id is gone only if that id was pending;
                        // the new id is added and reported only when the collapsed semantics
                        // contain the capture key.
                        if (pendingIds.remove(oldId)) {
                            session.notifyNode(managerView, oldId, false)
                        }

                        val config = node.collapsedSemantics()
                        if (config != null) {
                            if (config.props.containsKey(SemanticsKeys.captureKey)) {
                                pendingIds.add(node.semanticsId)
                                session.notifyNode(managerView, node.semanticsId, true)
                            }
                        }
                    }
                }

                // The rect manager hears of the reuse whenever an owner exists, whether or not
                // content capture is supported.
                hostView.rectManager.onNodeReused(node, true)
            }
        }
    }

    override fun up() {
        val stack = this.stack as ArrayList<Any?>
        // Pops the most recent ancestor; on an empty stack removeAt(-1) throws
        // IndexOutOfBoundsException.
        current = stack.removeAt(stack.size - 1)
    }

    @Throws(GeneralSecurityException::class)
    fun build(): AesSivKey {
        val parameters = root as AesSivParameters?
        if (parameters != null) {
            val keyMaterial = current as SecretBytes?
            if (keyMaterial != null) {
                // The key material's length must equal the parameters' key size; for example,
                // parameters asking for 64 bytes with 32 bytes of material throw.
                if (parameters.keySizeBytes != (keyMaterial.bytes as Bytes).data.size) {
                    throw GeneralSecurityException("Key size mismatch")
                }
                // An id must be present exactly when the parameters require one, and either
                // mismatch throws GeneralSecurityException.
                if (parameters.hasIdRequirement() && stack as Int? == null) {
                    throw GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement")
                }
                if (!(root as AesSivParameters).hasIdRequirement() && stack as Int? != null) {
                    throw GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement")
                }
                val variant = (root as AesSivParameters).variant
                // NO_PREFIX gives the empty prefix, CRUNCHY the legacy prefix and TINK the Tink
                // prefix, the last two built from the id; any other variant throws
                // IllegalStateException.
                val outputPrefix =
                    if (variant == AesSivVariant.NO_PREFIX) {
                        OutputPrefixUtil.EMPTY_PREFIX
                    } else if (variant == AesSivVariant.CRUNCHY) {
                        OutputPrefixUtil.getLegacyOutputPrefix(stack as Int)
                    } else {
                        if (variant != AesSivVariant.TINK) {
                            throw IllegalStateException("Unknown AesSivParameters.Variant: " + (root as AesSivParameters).variant)
                        }
                        OutputPrefixUtil.getTinkOutputPrefix(stack as Int)
                    }
                return AesSivKey(root as AesSivParameters, current as SecretBytes, outputPrefix, stack as Int?)
            }
        }
        // Reached when either the parameters or the key material is null.
        throw IllegalArgumentException("Cannot build without parameters and/or key material")
    }

    /**
     * Empties the ancestor stack, returns to the root and removes all of the root's children.
     */
    override fun clear() {
        (stack as ArrayList<Any?>).clear()
        current = root
        (root as LayoutNode).removeAll()
    }

    /**
     * Takes the oldest image from the tail of the deque under the root lock; on an empty deque
     * removeLast throws NoSuchElementException.
     */
    fun removeLast(): Any? =
        synchronized(root!!) {
            (current as ArrayDeque<Any?>).removeLast()
        }

    @Throws(Exception::class)
    fun enqueue(image: CapturedImage) {
        // New images go to the head, so the tail holds the oldest; for example, adding D to [C, B,
        // A] removes A and leaves [D, C, B].
        var evicted: Any?
        synchronized(root!!) {
            // At most three images are kept; the oldest one is taken out first.
            evicted =
                if ((current as ArrayDeque<Any?>).size >= 3) {
                    removeLast()
                } else {
                    null
                }
            (current as ArrayDeque<Any?>).addFirst(image)
        }
        // The evicted image is closed outside the lock and only when a callback is set; with no
        // callback it is dropped without being closed.
        if (stack as MultiModeCallback? != null && evicted != null) {
            val closeable: AutoCloseable = evicted as CapturedImage
            closeable.close()
        }
    }
}
