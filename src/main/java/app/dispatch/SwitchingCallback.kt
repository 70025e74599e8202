/*
 * Packs many unrelated single-argument callbacks into one Function1: kind picks a branch that
 * casts target and the incoming value to the types it needs and returns either Unit or a computed
 * result. Branches cover scroll observation that re-runs SwitchingAction kind 0, toggle updates,
 * statement binding, state machine wiring, placeholder class creation, error forwarding, member
 * lookup, layer updates, tap frames, traversal cancellation, drag delta consumption and descriptor
 * handling. Nothing is kept between calls beyond what target holds.
 */
package app.dispatch

import app.classes.ClassRequest
import app.classes.ClassTable
import app.classes.MissingClass
import app.core.EnterCallback
import app.core.StateCallback
import app.core.StateMachineHost
import app.core.TransitionCallback
import app.data.Record
import app.descriptor.DescriptorElement
import app.events.PrimaryEvent
import app.events.SecondaryEvent
import app.flow.FlowTransition
import app.graphics.LayerScopeImpl
import app.lookup.LookupLocation
import app.names.ShortName
import app.node.NodeAction
import app.node.TraversalAction
import app.node.refreshDraw
import app.node.refreshLayout
import app.node.refreshSemantics
import app.query.QueryStatement
import app.reporting.ErrorReporter
import app.resolve.ElementHandler
import app.result.ErrorEvent
import app.saveable.StateRegistry
import app.scope.MemberLookup
import app.scroll.LazyScrollState
import app.statedsl.StateBuilder
import app.statedsl.TypeMatcher
import app.tap.TapNode
import app.toggle.ToggleChange
import app.toggle.ToggleNode
import app.traverse.TraversableNode
import com.valtatix.android.internal.common.scope
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * target is fixed per instance and value changes per call; a kind paired with the wrong target or
 * value type throws ClassCastException.
 */
class SwitchingCallback(val target: Any, val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val state = value as ScrollObservation
                val owner = target as AccessibilityBridge
                // Observation starts only while the state is still contained in its own owners
                // collection; each observed change then runs SwitchingAction kind 0 with this
                // state and bridge.
                if (state.owners.contains(state)) {
                    owner.view.snapshotObserver.observe(
                        state,
                        owner.onChange,
                        SwitchingAction(0, state, owner)
                    )
                }
                return Unit
            }

            1 -> {
                val change = value as ToggleChange
                val field = target as androidx.compose.runtime.n0_2<Any?>
                // The field takes on when the change is checked and off otherwise.
                field.value = if (change.checked) change.on else change.off
                return Unit
            }

            2 -> {
                val next = value as Boolean
                val drop = target as ToggleNode
                val pending = drop.pending
                // With no pending item nothing is applied and false is returned.
                if (pending == null) {
                    return false
                }
                // The callback sees the pending item before its checked flag is set to next;
                // semantics, draw and layout are then refreshed in that order.
                drop.callback?.invoke(pending)
                drop.pending?.let { it.checked = next }
                refreshSemantics(drop)
                refreshDraw(drop)
                refreshLayout(drop)
                return true
            }

            3 -> {
                val view = value as QueryStatement
                val conversation = target as Record
                // The record's value is bound at index 0 of the statement.
                view.bind(0, conversation.value)
                return Unit
            }

            4 -> {
                val series = value as StateBuilder
                val vault = target as StateMachineHost
                // Registers an enter callback, then one transition for each of the host's two keys
                // and one per event type, primary events going to a StateCallback and secondary
                // events to a NodeAction.
                series.add(EnterCallback(vault, 1))
                series.bind(StateMachineHost.first(vault), TransitionCallback(vault, series, 1))
                series.bind(StateMachineHost.second(vault), FlowTransition(vault, series))
                val primaryHandler = StateCallback(series, 1)
                series.bind(TypeMatcher(PrimaryEvent::class.java), primaryHandler)
                val secondaryHandler = NodeAction(5, vault, series)
                series.bind(TypeMatcher(SecondaryEvent::class.java), secondaryHandler)
                return Unit
            }

            5 -> {
                val element = value as ClassRequest
                val targetList = target as ClassTable
                val (cid, list) = element
                // Local classes cannot get a placeholder, so they fail at once.
                if (cid.local) {
                    throw UnsupportedOperationException(
                        "Unresolved local class: $cid"
                    )
                }
                val parentClassId = cid.outerClassId()
                // A nested class's container is resolved through its outer class id with the list
                // passed through H; a top-level class gets its container from packageProvider for
                // its package.
                val container = if (parentClassId != null) {
                    targetList.resolveClass(parentClassId, kotlin.collections.CollectionsKt.H(list))
                } else {
                    targetList.packageProvider.invoke(cid.packageFqName)
                }
                // isInner is true when the relative name has a non-root parent; the type parameter
                // count is the first list entry, or 0 for an empty list.
                val isInner = !cid.relativeClassName.parent().isRoot()
                val storage = targetList.storage
                val className = cid.shortClassName
                val typeParameterCount = list.firstOrNull() ?: 0
                return MissingClass(storage, container, className, isInner, typeParameterCount)
            }

            6 -> {
                val raw = value as Map<*, *>
                val spec = target as StateRegistry
                return androidx.compose.foundation.lazy.layout.d0_2(spec, raw)
            }

            7 -> {
                // The throwable is wrapped in an ErrorEvent before the target function receives
                // it.
                val error = value as Throwable
                (target as Function1<ErrorEvent, Unit>).invoke(ErrorEvent(error))
                return Unit
            }

            8 -> {
                // Looks up the target name in the member scope, tagged as a super-member lookup.
                return (value as MemberLookup).lookup(target as ShortName, LookupLocation.WHEN_GET_SUPER_MEMBERS)
            }

            9 -> {
                val n = value as LayerScopeImpl
                // The target's current value must be a Number; it is converted to Float and
                // applied to the layer scope.
                val v = ((target as androidx.compose.runtime.A1_2<*>).value as Number).toFloat()
                n.apply(v)
                return Unit
            }

            10 -> {
                val node = target as TapNode
                // The frame callback runs only while the node is enabled; value is ignored.
                if (node.enabled) {
                    node.onFrame.invoke()
                }
                return Unit
            }

            11 -> {
                val outcome = value as Throwable
                val snapshot = scope
                val orderId = target as ErrorReporter
                // Reporting is launched on scope, so this callback returns without waiting for the
                // report.
                snapshot.launch {
                    orderId.report(outcome)
                }
                return Unit
            }

            12 -> {
                val insert = value as TraversableNode
                // A canceled node clears the shared flag and stops the traversal; any other node
                // lets it continue.
                return if (insert.canceled) {
                    (target as Ref.BooleanRef).element = false
                    TraversalAction.CancelTraversal
                } else {
                    TraversalAction.ContinueTraversal
                }
            }

            13 -> {
                val delta = (value as Number).toFloat()
                val count = target as LazyScrollState
                // The drag delta is negated into scroll direction, e.g. a drag of 10 becomes -10,
                // which counts as forward.
                var adjustedDelta = -delta
                // A delta toward a side that cannot scroll is dropped whole, so 0 is returned.
                if (adjustedDelta < 0f && !count.canScrollForward ||
                    adjustedDelta > 0f && !count.canScrollBackward
                ) {
                    adjustedDelta = 0f
                } else {
                    // Each call must begin with at most half a pixel of leftover pending scroll,
                    // otherwise IllegalStateException.
                    if (!(abs(count.pending) <= 0.5f)) {
                        throw IllegalStateException("entered drag with non-zero pending scroll: ${count.pending}")
                    }
                    count.pending += adjustedDelta
                    // Only more than half a pixel of pending scroll is applied, rounded to whole
                    // pixels, e.g. 2.6 becomes 3.
                    if (abs(count.pending) > 0.5f) {
                        val state = count.state.value
                        val pendingBefore = count.pending
                        val roundedDelta = Math.round(pendingBefore)
                        val adapter = count.other
                        val propagateResidual =
                            state.canScroll(roundedDelta, !count.reverse)
                        // The result is applied only when the state accepts the rounded delta and
                        // the other adapter, if present, does too; otherwise the tracker is reset
                        // and the current state is dispatched.
                        if (propagateResidual && adapter?.canScroll(
                                roundedDelta,
                                true
                            ) ?: true != false
                        ) {
                            count.applyResult(state, count.reverse, true)
                            count.version.value = Unit
                            // The amount dispatched is the pending value before applying minus
                            // what remains after.
                            count.dispatch(pendingBefore - count.pending, state)
                        } else {
                            count.tracker?.reset()
                            count.dispatch(pendingBefore - count.pending, count.currentState())
                        }
                    }
                    // A remainder above half a pixel is subtracted and dropped, e.g. adjustedDelta
                    // -10 with -1.5 still pending gives -8.5.
                    if (!(abs(count.pending) <= 0.5f)) {
                        adjustedDelta -= count.pending
                        count.pending = 0f
                    }
                }
                // Negated back to drag direction, so the example above returns 8.5 of a drag of
                // 10.
                return -adjustedDelta
            }

            else -> {
                // Every kind not matched above, including negative ones, lands here.
                val it = value as DescriptorElement
                return (target as ElementHandler).handle(it)
            }
        }
    }
}
