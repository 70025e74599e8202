/*
 * One Function1 serves many unrelated callbacks: kind selects the branch, and both target and the
 * argument are cast to that branch's types, so they must be paired correctly at construction. The
 * branches cover input-mode requests, accessibility forwarding, semantics writes, text-layout
 * copies, drag-tree traversal, popup sizing and scroll deltas. Each returns Unit, a Boolean or a
 * value, as its caller expects. Branch 13 creates new instances of this class to walk subtrees, so
 * the kind numbers are part of its own control flow.
 */
package app.dispatch

import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.compose.runtime.m1_2
import androidx.datastore.preferences.protobuf.Q_2
import app.builtins.BuiltInTypes
import app.drag.DragSession
import app.dragdrop.DragNode
import app.draw.DrawContext
import app.geometry.PackedOffset
import app.graphics.Colors
import app.handles.HandleState
import app.handles.SelectionController
import app.handles.SelectionHandleAnchor
import app.flow2.SelectionHandleInfo
import app.handles.SelectionHandleKeys
import app.input.InputMode
import app.layers.Layer
import app.links.LinkEvent
import app.modules.ModuleInfo
import app.names.NameRef
import app.navigation.Destination
import app.navigation.DestinationRegistry
import app.node.LinkEventHandler
import app.node.NodeTraversal
import app.node.TraverseAction
import app.popup.PopupView
import app.results.ResultSupport
import app.results.TypeResolver
import app.saveable.ValueFilter
import app.scroll.ScrollPosition
import app.semantics.SemanticsConfig
import app.semantics.SemanticsReceiver
import app.semantics.SemanticsValue
import app.semantics.SemanticsWriter
import app.text.Handle
import app.compose.layout.TextFieldStateHolder
import app.textlayout.LayoutInput
import app.textlayout.LayoutResult
import app.codec.TextStyle
import app.textnode.TextNode
import app.types.Variance
import app.units.PackedSize
import app.viewinterop.HostedView
import kotlin.jvm.internal.Lambda

class SwitchFunction1(val target: Any?, val kind: Int) : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? {
        val kind = this.kind
        var copiedResult: LayoutResult? = null
        val target = this.target
        return when (kind) {
            0 -> {
                val mode = (p0 as InputMode).value
                val view: View = target as ComposeHostView
                // Mode 1 only reports whether touch mode is on. Mode 2 requests focus from touch
                // when in touch mode and otherwise reports true. Any other mode yields false.
                if (mode == 1) view.isInTouchMode
                else if (mode == 2) (if (view.isInTouchMode) view.requestFocusFromTouch() else true)
                else false
            }
            1 -> {
                val event = p0 as AccessibilityEvent
                val bridge = target as AccessibilityBridge
                // The parent decides whether to send the event, and its Boolean answer is
                // returned.
                bridge.view.parent.requestSendAccessibilityEvent(bridge.view, event)
            }
            2 -> {
                val destination = (p0 as Destination)
                // The result is true only when the registry has no entry for this destination's
                // id.
                !(target as DestinationRegistry).byId.containsKey(destination.id)
            }
            3 -> {
                val receiver = p0 as SemanticsReceiver
                val key = SelectionHandleKeys.INFO_KEY
                // The cursor handle is published at the holder's current position with a middle
                // anchor.
                val info = SelectionHandleInfo(Handle.Cursor, (target as HandleState).position(), SelectionHandleAnchor.Middle, true)
                (receiver as SemanticsConfig).set(key, info)
                Unit
            }
            4 -> {
                val list = p0 as MutableList<Any?>
                val holder = target as TextFieldStateHolder
                val added: Boolean
                // The value is appended and true returned only when a layout result exists.
                // Otherwise the list is untouched and the result is false.
                if (holder.layoutResult() != null) {
                    val result = holder.layoutResult()
                    list.add(result!!.value)
                    added = true
                } else {
                    added = false
                }
                added
            }
            5 -> {
                (p0 as PackedOffset).packedValue
                (target as SelectionController).reset()
                Unit
            }
            6 -> {
                val event = p0 as LinkEvent
                (target as LinkEventHandler).invoke(event)
                Unit
            }
            7 -> {
                val list = p0 as MutableList<Any?>
                val textNode = target as TextNode
                val layoutResult = textNode.layoutCache().layoutResult
                if (layoutResult != null) {
                    val input = layoutResult.input
                    val producer = textNode.colorProducer
                    // Same layout input, but with the node's current color applied to the style.
                    val restyled = LayoutInput(
                        input.text,
                        TextStyle.copyWith(textNode.style, if (producer != null) producer.produce() else Colors.UNSPECIFIED, 0L, null, 0L, null, 0, 0L, 16777214),
                        input.placeholders,
                        input.maxLines,
                        input.softWrap,
                        input.overflow,
                        input.density,
                        input.layoutDirection,
                        input.fontFamilyResolver,
                        input.constraints
                    )
                    val size = layoutResult.size
                    // The copy reuses the existing multi-paragraph and size, so no new measurement
                    // happens; only the style carried in the input differs.
                    copiedResult = LayoutResult(restyled, layoutResult.multiParagraph, size)
                    list.add(copiedResult)
                }
                // The result is true only when a copy was appended to the list.
                copiedResult != null
            }
            8 -> {
                SemanticsWriter.write(p0 as SemanticsReceiver, (target as SemanticsValue).value)
                Unit
            }
            9 -> {
                val e = p0 as Throwable
                val function = target as Function1<Any?, Any?>
                // The throwable is wrapped as a failed result and handed, together with the
                // callback, to Q_2.x.
                Q_2.x(ResultSupport.createFailure(e), function)
                Unit
            }
            10 -> {
                val module = p0 as ModuleInfo
                // This resolves to the invariant array type whose element type is the built-in
                // string type.
                module.builtIns().getArrayType(Variance.INVARIANT, (target as BuiltInTypes).stringType())
            }
            11 -> {
                val filter = target as ValueFilter?
                if (filter != null) filter.accepts(p0) else true
            }
            12 -> {
                val size = (p0 as PackedSize).packed
                val popup = target as PopupView
                // The new content size is stored before updatePosition, so positioning uses it.
                popup.setPopupContentSize_fhxjrPA(PackedSize(size))
                popup.updatePosition()
                Unit
            }
            13 -> {
                val node = p0 as DragNode
                val action: TraverseAction
                // Detached nodes are skipped together with their subtree. For an attached node,
                // the last target is visited by a fresh branch-13 visitor, and its descendants are
                // walked only if that visit continues. The node's last target and event are then
                // cleared.
                if (!node.node.isAttached) {
                    action = TraverseAction.SkipSubtreeAndContinueTraversal
                } else {
                    val child = node.lastTarget
                    if (child != null) {
                        val session = target as DragSession
                        val visitor = SwitchFunction1(session, 13)
                        if (visitor.invoke(child) == TraverseAction.ContinueTraversal) {
                            NodeTraversal.traverseDescendants(child, visitor)
                        }
                    }
                    node.lastTarget = null
                    node.lastEvent = null
                    action = TraverseAction.ContinueTraversal
                }
                action
            }
            14 -> {
                val name = p0 as NameRef
                TypeResolver.resolve(target as TypeResolver, name)
            }
            15 -> {
                val context = p0 as DrawContext
                (target as Layer).draw(context)
                Unit
            }
            // The result is an equality test of the argument against target using equals, so a
            // null argument matches a null target.
            16 -> p0 == target
            17 -> {
                val floatValue = (p0 as Number).toFloat()
                val position = target as ScrollPosition
                // The delta plus the carried fraction is clamped to the range 0..max. The value
                // moves by the rounded part, and the remainder carries over. Example: current 10,
                // accumulator 0.3, delta 2.4, max 100 gives desired 12.7, consumed 2.7, rounded 3,
                // value 13, accumulator -0.3, and 2.4 is returned. With max 12, consumed becomes
                // 2.0 and is returned instead of the delta.
                val desired = position.currentValue() + floatValue + position.accumulator
                val clamped = desired.coerceIn(0.0f, (position.maxValueState as m1_2).h().toFloat())
                val unclamped = desired == clamped
                val consumed = clamped - position.currentValue()
                val rounded = Math.round(consumed)
                val newValue = position.currentValue() + rounded
                (position.valueState as m1_2).l(newValue)
                // Keep the fractional part for the next delta.
                position.accumulator = consumed - rounded
                if (!unclamped) consumed else floatValue
            }
            else -> {
                val event = p0 as MotionEvent
                val view: View = target as HostedView
                // Actions 0 to 6 (down, up, move, cancel, outside, pointer down, pointer up) use
                // touch dispatch. Any other action, such as hover or scroll, uses generic motion
                // dispatch.
                val dispatchTouchEvent = when (event.actionMasked) {
                    0, 1, 2, 3, 4, 5, 6 -> view.dispatchTouchEvent(event)
                    else -> view.dispatchGenericMotionEvent(event)
                }
                dispatchTouchEvent
            }
        }
    }
}
