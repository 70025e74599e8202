/*
 * Groups several zero-argument actions behind one Function0 that holds a target and a secondary
 * object; invoke selects a branch by switchId and casts both objects to what that branch needs.
 * The branches cover a semantics-configuration walk over a node chain, choosing an image source,
 * focus activation, passing a pending item to a callback, a position computed from a selection
 * drag, the supertype list of a reflected class, and resetting a controller before running a
 * function. The secondary constructor fixes the id at 6 so that controller and function reach the
 * final branch. Branches keep no state between calls.
 */
package app.core

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.builtins.BuiltInNames
import app.builtins.BuiltIns
import app.builtinsaccess.BuiltInsAccess
import app.collections.NodeVector
import app.compact.Lists
import app.compose.layout.Handle
import app.compose.layout.TextFieldStateHolder
import app.descriptors.ClassKind
import app.focus.FocusActivation
import app.geometry.Point
import app.items.PendingItem
import app.platform.ActivationController
import app.reflect.AnyTypeSource
import app.reflect.ClassImpl
import app.reflect.ReflectType
import app.reflect.Reflector
import app.reflect.SupertypeSource
import app.requests.RequestOptions
import app.reset.ResettableController
import app.resolve.ClassDescriptors
import app.selection.SelectionManager
import app.semantics.SemanticsConfig
import app.semantics.SemanticsReceiver
import app.sources.ImageSource
import app.tree.TreeNode
import app.units.PixelSize
import app.vectors.Vectors
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Ids 0 through 5 pick fixed branches, and every other id runs the reset branch.
 */
class DispatchLambda1(
    val switchId: Int,
    val target: Any?,
    val secondary: Any?,
) : Function0<Any?> {

    /**
     * No explicit case matches 6, so objects built here always reach the else branch.
     */
    constructor(controller: ResettableController, function: Function0<*>) : this(6, controller, function)

    override fun invoke(): Any? {
        return when (switchId) {
            0 -> {
                val chain = (target as Host).treeEntry
                val configRef = secondary as Ref.ObjectRef<Any?>
                // walks from the tail to the head, visiting every node and delegate whose kind mask has bit 8
                if ((chain.head.aggregateMask and 8) != 0) {
                    var node: TreeNode? = chain.tail
                    while (node != null) {
                        if ((node.kindMask and 8) != 0) {
                            var current: TreeNode? = node
                            var stack: NodeVector? = null
                            while (current != null) {
                                // A contributor that clears descendants replaces configRef's
                                // element with a fresh clearing config, so the caller ends up with
                                // only contributions applied from that point on; merging only sets
                                // a flag on the current config.
                                if (current is ConfigContributor) {
                                    if (current.clearsDescendants()) {
                                        val config = SemanticsConfig()
                                        configRef.element = config
                                        config.isClearing = true
                                    }
                                    if (current.mergesDescendants()) {
                                        (configRef.element as SemanticsConfig).isMerging = true
                                    }
                                    current.applyTo(configRef.element as SemanticsReceiver)
                                } else if ((current.kindMask and 8) != 0 && current is DelegatingNode) {
                                    // Matching delegates are counted: with exactly one, it becomes
                                    // current and the loop continues straight into it; with more,
                                    // the pending current and each matching delegate are pushed
                                    // onto a stack created on demand with room for 16. For
                                    // example, with matching delegates A and B, A becomes current
                                    // first, then on B, A is pushed, then B is pushed and current
                                    // is cleared.
                                    var delegate = current.firstDelegate
                                    var count = 0
                                    while (delegate != null) {
                                        if ((delegate.kindMask and 8) != 0) {
                                            count++
                                            if (count == 1) {
                                                current = delegate
                                            } else {
                                                if (stack == null) {
                                                    stack = NodeVector(arrayOfNulls<TreeNode>(16))
                                                }
                                                if (current != null) {
                                                    stack.add(current)
                                                    current = null
                                                }
                                                stack.add(delegate)
                                            }
                                        }
                                        delegate = delegate.child
                                    }
                                    if (count == 1) {
                                        continue
                                    }
                                }
                                // When there is nothing to descend into, the next node comes from
                                // the stack, and the inner loop ends only when this yields null.
                                current = NodeStacks.pop(stack)
                            }
                        }
                        // Moves toward the head through parent links.
                        node = node.parent
                    }
                }
                Unit
            }
            // The provider's default source is used when present; otherwise secondary is used, and
            // a null secondary throws a NullPointerException.
            1 -> {
                (target as RequestOptions).provider?.defaultSource()
                    ?: (secondary as ImageSource?)!!
            }
            2 -> {
                val state = target as TextFieldStateHolder
                val activation = secondary as FocusActivation
                // An unfocused field requests focus, while a focused one reactivates its attached
                // controller if it has one; either way the branch returns true.
                if (!state.isFocused()) {
                    activation.request()
                } else {
                    val controller = state.attachedActivation
                    if (controller != null) {
                        (controller as ActivationController).activate()
                    }
                }
                true
            }
            3 -> {
                (target as Function1<Any?, Any?>).invoke(secondary as PendingItem)
                Unit
            }
            4 -> {
                val manager = target as SelectionManager
                // The high 32 bits of this packed touch size feed the distance threshold below.
                val touchSize = ((secondary as State<*>).value as PixelSize).packed
                val dragPosition = manager.dragPosition()
                // Any missing piece (no drag position, empty text, no handle or no layout) falls
                // through to the unspecified position value.
                val packed: Long = run computed@{
                    if (dragPosition != null) {
                        val start = dragPosition.packed
                        val text = manager.state?.textDelegate?.text
                        if (text != null && text.content.length != 0) {
                            val handle = (manager.draggingHandle as MutableState<*>).value as Handle?
                            if (handle != null) {
                                val range = manager.currentValue().selection
                                // the range packs its start in the high and its end in the low 32 bits
                                val offset = when (handle) {
                                    Handle.Cursor, Handle.SelectionStart -> (range shr 32).toInt()
                                    Handle.SelectionEnd -> (range and 0xffffffffL).toInt()
                                }
                                val layoutResult = manager.state?.layoutResult()
                                if (layoutResult != null) {
                                    val currentText = manager.state?.textDelegate?.text
                                    if (currentText != null) {
                                        // The handle offset is mapped into transformed text and
                                        // clamped to the text length before its line is looked up.
                                        val transformed = manager.offsetMapping.toTransformed(offset)
                                            .coerceIn(0, currentText.content.length)
                                        val dragX = Point.x(layoutResult.toLayoutPosition(start))
                                        val layout = layoutResult.layout
                                        val line = layout.lineForOffset(transformed)
                                        val paragraphs = layout.paragraphs
                                        val lineLeft = layout.lineLeft(line)
                                        val lineRight = layout.lineRight(line)
                                        // The drag x is clamped between the line's left and right
                                        // edges, taking whichever of the two is smaller as the
                                        // lower bound.
                                        val x = dragX.coerceIn(min(lineLeft, lineRight), max(lineLeft, lineRight))
                                        // The result is used when no touch size is set or clamping
                                        // moved x by at most half the high-bits value; for example
                                        // 40, dragX 130 and a line right of 100 give 30 > 20, so
                                        // the position stays unspecified.
                                        if (PixelSize.equalsPacked(touchSize, 0L) ||
                                            !(abs(dragX - x) > (touchSize shr 32).toInt() / 2)
                                        ) {
                                            // y is the vertical midpoint of the line: a top of 20
                                            // and a bottom of 40 give 30.
                                            val top = paragraphs.lineTop(line)
                                            return@computed Vectors.packOffset(x, (paragraphs.lineBottom(line) - top) / 2 + top)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // unspecified position
                    9205357640488583168L
                }
                Point(packed)
            }
            5 -> {
                val data = target as Reflector
                // Each supertype is wrapped with a source that holds the reflector and the owning
                // ClassImpl.
                val supertypes = data.descriptor.typeConstructor.supertypes
                val result = ArrayList<ReflectType>(supertypes.size)
                val owner = secondary as ClassImpl
                for (kotlinType in supertypes) {
                    result.add(ReflectType(kotlinType, SupertypeSource(kotlinType, data, owner)))
                }
                val descriptor = data.descriptor
                // apart from the two root built-ins, a class with only interface supertypes also gets Any
                if (!BuiltIns.hasFqName(descriptor, BuiltInNames.any) &&
                    !BuiltIns.hasFqName(descriptor, BuiltInNames.nothing)
                ) {
                    // all is true on an empty list, so a class with no supertypes, other than Any
                    // or Nothing, also gets Any appended.
                    if (result.all {
                            val kind = ClassDescriptors.getClassDescriptorForType(it.type).kind
                            kind == ClassKind.INTERFACE || kind == ClassKind.ANNOTATION_CLASS
                        }
                    ) {
                        val anyType = BuiltInsAccess.getBuiltIns(data.descriptor).anyType
                        result.add(ReflectType(anyType, AnyTypeSource))
                    }
                }
                Lists.compact(result)
            }
            else -> {
                (target as ResettableController).reset()
                (secondary as Function0<*>).invoke()
                Unit
            }
        }
    }
}
