/*
 * Bundles many unrelated zero-argument actions into one Function0, whose branch is picked by the
 * integer kind and applied to the single untyped target. Each call casts target to the type its
 * branch expects, so a kind paired with the wrong target fails with a ClassCastException. Some
 * branches run a side effect and return Unit, while others compute a value such as descriptor
 * lists, a BigInteger or a map of class names. The fallback branch searches a modifier node tree
 * for a focus target and returns whether focus moved. Both constructor values are read-only, so no
 * state carries over between calls.
 */
package app.dispatch

import binary.BinaryClass
import controls.Controller
import descriptorimpl.PackageProvider
import descriptorimpl.PackageView
import descriptorimpl.SimpleFunctionImpl
import descriptors.ScopeHolder
import errors.InternalErrors
import factories.DescriptorFactory
import focus.FocusResultCallback
import focus.FocusTarget
import focus.FocusTraversal
import focusowner.FocusOwnerNode
import geometry.PackedPoint
import header.HeaderKind
import java.math.BigInteger
import java.util.ArrayList
import java.util.HashMap
import javaloading.JavaScope
import javaloading.PackagePartsHolder
import jvmbuiltins.BuiltInsCustomizer
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import lazyvalues.LazyValues
import modal.Presenter
import names.JvmClassName
import nodes.ModifierNode
import nodeutil.DelegatingNode
import nodeutil.NodeTraversal
import numbers.NumberTriple
import reflection.MemberOrigin
import reflection.ReflectedCallable
import reflection.ReflectedClass
import refinement.DefaultRefiner
import scopes.ClassStaticScope
import scopes.KindFilter
import scopes.MemberScope
import sheet.SheetState
import sheet.SheetValue
import vectors.NodeVector

class MultiCaseFunction(val kind: Int, val target: Any?) : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? {
        // Kinds 0 to 15 have their own branches, and every other value, negatives included, falls
        // through to the focus search.
        return when (kind) {
    0 -> {
        (target as PendingTaskHolder).pending = null
        Unit
    }
    1 -> {
        // Builds the two synthetic static functions for the owner of this static scope and passes
        // them, in this order, to a collection helper.
        val owner = (target as ClassStaticScope).owner
        kotlin.collections.E_2.j(
            arrayOf<SimpleFunctionImpl>(
                DescriptorFactory.createStaticFunction(owner),
                DescriptorFactory.createStaticLookupFunction(owner),
            ),
        )
    }
    // Reads the PackedPoint held by the state and returns a new PackedPoint built from the same
    // packed bits.
    2 -> PackedPoint(
        ((target as androidx.compose.runtime.A1_2<*>)
            .value as PackedPoint).packedValue,
    )
    3 -> {
        (target as Controller).update()
        Unit
    }
    4 -> {
        (target as Presenter)
            .openState
            .value = false
        (target as Presenter).closeModal()
        Unit
    }
    5 -> {
        (target as UriOpener).openUri("https://explorer.walletconnect.com/?type=wallet")
        Unit
    }
    // Returns the target list itself as the result.
    6 -> target as ArrayList<*>
    7 -> {
        (target as ReflectedClass)
            .membersOf((target as ReflectedClass).descriptor().defaultType().memberScope(), MemberOrigin.INHERITED)
    }
    8 -> (target as ReflectedCallable).computeValue()
    9 -> {
        ((target as SheetState).swipeState
            .currentValueState as androidx.compose.runtime.p1_2<*>)
            .value != SheetValue.Hidden
    }
    10 -> {
        (target as BuiltInsCustomizer).moduleDescriptor
            .builtIns()
            .anyType()
    }
    // Calls the stored scope factory with the default refiner; a factory that returns anything
    // other than a MemberScope fails at this cast.
    11 -> ((target as ScopeHolder).scopeFactory as Function1<Any?, Any?>).invoke(DefaultRefiner) as MemberScope
    12 -> {
        val packageView = target as PackageView
        val module = packageView.module
        // Validity is asserted before the lazy package provider is forced, so an invalid module
        // fails before any fragment lookup.
        module.assertValid()
        DescriptorFactory.packageFragments(
            module
                .packageProviderLazy
                .value as PackageProvider,
            packageView.fqName,
        )
    }
    13 -> {
        // Joins three parts into one number as (high shl 64) or (middle shl 32) or low. For
        // example, high 1, middle 0 and low 5 give 2^64 + 5. A part wider than 32 bits overlaps
        // its neighbour, because or merges the bits.
        BigInteger.valueOf(
            (target as NumberTriple).high
                .toLong(),
        )
            .shiftLeft(32)
            .or(
                BigInteger.valueOf(
                    (target as NumberTriple).middle
                        .toLong(),
                ),
            )
            .shiftLeft(32)
            .or(
                BigInteger.valueOf(
                    (target as NumberTriple).low
                        .toLong(),
                ),
            )
    }
    14 -> {
        // Maps each package part's class name to its facade: a multifile part maps to its facade,
        // a file facade maps to itself, and any other header kind adds no entry.
        val linkedHashMap = HashMap<JvmClassName, JvmClassName>()
        (LazyValues.getValue((target as PackagePartsHolder).partsLazy, PackagePartsHolder.delegatedProperties[0])
            as Map<String, BinaryClass>)
            .forEach { (partInternalName, facadeClassName) ->
                val shortName = JvmClassName.byInternalName(partInternalName)
                // The binary class's header decides which entry, if any, is recorded for this
                // part.
                val header = facadeClassName.header
                when (header.kind) {
                        HeaderKind.MULTIFILE_CLASS_PART -> {
                            val multifileClassName =
                                header.multifileClassName.takeIf { header.kind == HeaderKind.MULTIFILE_CLASS_PART }
                            // Parts without a facade name are skipped.
                            if (multifileClassName != null) {
                                val facadeName = JvmClassName.byInternalName(multifileClassName)
                                linkedHashMap.put(shortName, facadeName)
                            }
                        }
                        // A file facade is its own facade, so the key and the value are the same
                        // name.
                        HeaderKind.FILE_FACADE -> linkedHashMap.put(shortName, shortName)
                        else -> {}
                    }
            }
        linkedHashMap
    }
    // Lists the names the Java scope knows under the default kind filter.
    15 -> (target as JavaScope).namesFor(KindFilter.DEFAULT)
    else -> {
        // Looks for a focus target (kind bit 0x400) in this node and its delegates first, then among its children.
        val owner: ModifierNode = target as FocusOwnerNode
        // Phase one starts here: it walks the owner node and, through the delegate chains of
        // delegating nodes, every nested node that carries bit 0x400. The first FocusTarget it
        // meets ends the search.
        var current: ModifierNode? = owner.node
        // Holds extra 0x400 delegates when a delegating node has more than one, so the ones after
        // the first are still visited. It is created only when needed.
        var stack: NodeVector<ModifierNode>? = null
        var result = false
        // The loop body handles one node per pass, and every path either continues or reaches the
        // return.
        while (true) {
            if (current == null) {
                // The child search needs an attached node; an unattached owner throws through the
                // internal-error helper.
                if (!owner.node.isAttached) {
                    InternalErrors.throwIllegalState("visitChildren called on an unattached node")
                }
                // Phase two uses a depth-first work stack with 16 initial slots. It is seeded with
                // the owner's first child, or through addChildren when there is no child.
                val branches = NodeVector(arrayOfNulls<ModifierNode>(16))
                val start = owner.node
                val child = start.child
                if (child == null) {
                    NodeTraversal.addChildren(branches, start)
                } else {
                    branches.add(child)
                }
                outer@ while (true) {
                    val size = branches.size
                    if (size == 0) {
                        break
                    }
                    val popped = branches.removeAt(size - 1) as ModifierNode
                    // When no node in popped's child chain carries bit 0x400, that chain is
                    // skipped and the search moves on to the children that addChildren pushes.
                    if ((popped.aggregateChildKindSet and 0x400) == 0) {
                        NodeTraversal.addChildren(branches, popped)
                        continue
                    }
                    var next: ModifierNode? = popped
                    // Walks popped and its child chain to the first node with bit 0x400; reaching
                    // the end of the chain resumes the outer stack loop.
                    while (true) {
                        if (next == null) {
                            continue@outer
                        }
                        if ((next.kindSet and 0x400) != 0) {
                            // Uses the same delegate expansion as phase one, with its own lazily
                            // created stack.
                            var delegates: NodeVector<ModifierNode>? = null
                            while (next != null) {
                                if (next is FocusTarget) {
                                    // An active target moves focus itself, while an inactive one
                                    // is handed to the traversal with the callback; both use the
                                    // same code 7.
                                    result = if (next.currentState().isActive) {
                                        next.moveFocus(7)
                                    } else {
                                        FocusTraversal.traverse(next, 7, FocusResultCallback)
                                    }
                                    // The first focus target found ends the whole search, even
                                    // when it reports false.
                                    break@outer
                                }
                                if ((next.kindSet and 0x400) != 0 && next is DelegatingNode) {
                                    var delegate = next.delegate
                                    var count = 0
                                    while (delegate != null) {
                                        if ((delegate.kindSet and 0x400) != 0) {
                                            // The first matching delegate becomes next directly.
                                            // From the second match on, next and each further
                                            // match are pushed so that none is lost.
                                            if (++count == 1) {
                                                next = delegate
                                            } else {
                                                if (delegates == null) {
                                                    delegates = NodeVector(arrayOfNulls<ModifierNode>(16))
                                                }
                                                if (next != null) {
                                                    delegates.add(next)
                                                    next = null
                                                }
                                                delegates.add(delegate)
                                            }
                                        }
                                        delegate = delegate.child
                                    }
                                    // Exactly one match means next already points at it, so the
                                    // loop rechecks it without popping.
                                    if (count == 1) {
                                        continue
                                    }
                                }
                                // With no matches or several, the walk resumes from the stack, and
                                // an empty or absent stack yields null, which ends this chain.
                                next = NodeTraversal.popOrNull(delegates)
                            }
                            // Only the first 0x400 node in a child chain is expanded; afterwards
                            // the search returns to the work stack.
                            continue@outer
                        }
                        next = next.child
                    }
                }
            } else {
                if (current !is FocusTarget) {
                    // Expands the delegates of a delegating node in the same way as phase two: a
                    // single match is followed in place, and several are stacked.
                    if ((current.kindSet and 0x400) != 0 && current is DelegatingNode) {
                        var delegate = current.delegate
                        var count = 0
                        while (delegate != null) {
                            if ((delegate.kindSet and 0x400) != 0) {
                                if (++count == 1) {
                                    current = delegate
                                } else {
                                    if (stack == null) {
                                        stack = NodeVector(arrayOfNulls<ModifierNode>(16))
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
                    // When a node has no matching delegates, or has several, the walk resumes from
                    // the stack. Once the stack is exhausted, current becomes null and phase two
                    // starts.
                    current = NodeTraversal.popOrNull(stack)
                    continue
                }
                result = if (current.currentState().isActive) {
                    current.moveFocus(7)
                } else {
                    FocusTraversal.traverse(current, 7, FocusResultCallback)
                }
            }
            // Result stays false unless a target that was found reported that focus moved.
            return result
        }
    }
        }
    }
}
