/*
 * Defers a propagate call on the owning Coordinator until invoked, with the animated flag fixed to
 * false.
 */
package app.core

import kotlin.jvm.internal.Lambda
import modifier.ChainElement

/** Same as [ApplyLambda], with the last flag always passed as false. */
class ApplyNoFlagLambda(
    val owner: Coordinator,
    val state: ChainElement,
    val parent: ParentNode,
    val delay: Long,
    val animation: AnimationTarget,
    val index: Int,
    val enabled: Boolean,
    val scale: Float,
) : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? {
        // The next element is resolved at invoke time, not at construction, using the parent's
        // current kind mask. So changes to the chain made in between are seen.
        owner.propagate(Nodes.nextMatching(state, parent.kindMask()), parent, delay, animation, index, enabled, scale, false)
        return Unit
    }
}
