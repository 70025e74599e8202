/*
 * Packs several unrelated zero-argument actions into one Function0, picking the branch by kind and
 * casting first and second to the types that branch needs. Kind 0 compares observed scroll values
 * with the last recorded positions and, when either side moved, refreshes host bounds, invalidates
 * the view and pushes the new values to the accessibility sources before recording them. Kind 1
 * hides an overlay and resets a state to Idle, kind 2 launches a host's run in a scope, and every
 * other kind merges default qualifiers with an annotation set.
 */
package app.dispatch

import app.action.ActionHost
import app.annotations.AnnotationSet
import app.core.QualifierContext
import app.overlay.OverlayHandle
import app.state.Idle
import app.state.StateHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * kind selects the branch; first and second must match that branch's casts (kind 0 needs a
 * ScrollObservation first and an AccessibilityBridge second), otherwise a ClassCastException is
 * thrown.
 */
class SwitchingAction(
    val kind: Int,
    val first: Any,
    val second: Any
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val owner = second as AccessibilityBridge
                val state = first as ScrollObservation
                val startValue = state.startValue
                val endValue = state.endValue
                val startX = state.startX
                val endX = state.endX

                // Delta is the current value minus the last recorded position, e.g. value 12 with
                // startX 10 gives 2; a missing value or position counts as no movement.
                val deltaStart = if (startValue != null && startX != null) {
                    startValue.value.invoke().toFloat() - startX.toFloat()
                } else {
                    0f
                }
                val deltaEnd = if (endValue != null && endX != null) {
                    endValue.value.invoke().toFloat() - endX.toFloat()
                } else {
                    0f
                }
                // The bounds and accessibility refresh runs only when at least one side moved, but
                // the positions below are recorded either way.
                if (deltaStart != 0f || deltaEnd != 0f) {

                    val index = owner.indexOf(state.id)
                    val startNode = owner.currentNodes().get(owner.startKey)
                    if (startNode != null) {
                        // An IllegalStateException while computing or setting bounds is swallowed,
                        // so the end host, the invalidate and the source updates still run.
                        try {
                            val host = owner.startHost
                            if (host != null) {
                                val rect = owner.boundsFor(startNode)
                                host.view.setBoundsInScreen(rect)
                            }
                        } catch (_: IllegalStateException) {
                        }
                    }

                    val endNode = owner.currentNodes().get(owner.endKey)
                    if (endNode != null) {
                        try {
                            val host = owner.endHost
                            if (host != null) {
                                val rect = owner.boundsFor(endNode)
                                host.view.setBoundsInScreen(rect)
                            }
                        } catch (_: IllegalStateException) {
                        }
                    }

                    owner.view.invalidate()

                    // The node is fetched by the index found before the bounds work, and the
                    // sources are updated only when that node has info with a non-null target.
                    val node = owner.currentNodes().get(index)
                    if (node != null) {
                        val info = node.info
                        if (info != null) {
                            val target = info.target
                            if (target != null) {
                                if (startValue != null) {
                                    owner.startSource.update(index, startValue)
                                }
                                if (endValue != null) {
                                    owner.endSource.update(index, endValue)
                                }
                                owner.apply(target)
                            }
                        }
                    }
                }
                // Storing the current values as the new positions makes the next run report only
                // movement since this one.
                if (startValue != null) {
                    state.startX = startValue.value.invoke()
                }
                if (endValue != null) {
                    state.endX = endValue.value.invoke()
                }
                return Unit
            }

            1 -> {
                (second as OverlayHandle).setShown(false)
                (first as StateHolder).state.value = Idle
                return Unit
            }

            2 -> {
                val host = first as ActionHost
                var owned = false
                // Returns true only when canLaunch allowed the launch; launch returns without
                // waiting for run to finish.
                if (host.canLaunch()) {
                    (second as CoroutineScope).launch { host.run() }
                    owned = true
                }
                return owned
            }

            else -> {
                // Reached for every kind other than 0, 1 and 2.
                val source = first as QualifierContext
                val context = second as AnnotationSet
                return source.components.qualifierResolver.merge(source.defaultQualifiers.value, context)
            }
        }
    }

}
