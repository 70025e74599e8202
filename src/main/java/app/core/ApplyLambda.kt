package app.core

import kotlin.jvm.internal.Lambda
import modifier.ChainElement

/** Resolves the next matching element and hands it, with the captured arguments, to [Coordinator.propagate]. */
class ApplyLambda(
    val owner: Coordinator,
    val state: ChainElement,
    val parent: ParentNode,
    val delay: Long,
    val animation: AnimationTarget,
    val index: Int,
    val enabled: Boolean,
    val scale: Float,
    val animated: Boolean,
) : Lambda<Any?>(0), Function0<Any?> {
    /**
     * The next matching element is looked up when this runs, not when the lambda is built, so it
     * reflects the chain at that moment.
     */
    override fun invoke(): Any? {
        owner.propagate(Nodes.nextMatching(state, parent.kindMask()), parent, delay, animation, index, enabled, scale, animated)
        return Unit
    }
}
