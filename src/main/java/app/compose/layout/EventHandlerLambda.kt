/*
 * Dispatches one `invoke` on `kind` to eight unrelated handlers. Kind 0 handles D-pad key events.
 * Kind 1 adds sheet accessibility actions. Kind 2 builds a fade transition, kinds 3 and 5 place
 * content, and kind 4 resolves a class in a package scope. Kind 6 picks a fade alpha, and any
 * other kind ends a drag. `target` and `context` carry the objects each branch casts to, so an
 * instance only works with the kind its captured objects were built for; a mismatch fails with
 * ClassCastException. Each instance is fixed to one branch at construction.
 */
@file:Suppress("UNCHECKED_CAST")

package app.compose.layout

import androidx.compose.runtime.k1_2
import androidx.compose.runtime.p1_2
import binary.KotlinClass
import checks.Preconditions
import classkinds.SourceKind
import classloading.ClassLoading
import classloading.KotlinClassFactory
import findersupport.KotlinClassFinders
import focus.FocusManager
import focus.FocusOwner
import gestures.DragNode
import gestures.DragStopped
import graphics.LayerNode
import javafinder.ClassQuery
import javamodel.ClassIds
import keyinput.KeyEvents
import keyinput.KeyInputEvent
import kotlin.collections.z_2
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import lookup.ClassRequest
import lookup.Found
import lookup.LazyJavaClass
import lookup.LazyPackageScope
import lookup.LookupResult
import lookup.NotFound
import lookup.SyntheticClass
import metadata.HeaderKind
import names.ClassId
import nodes.LocalReads
import placement.Placeable
import placement.PlacementScope
import platform.DelegatingKeyboardController
import platform.PlatformLocals
import platform.ViewConfiguration
import pointer.PointerChange
import resolve.ResolverContext
import resolvers.ResolverComponents
import results.LookupHit
import semantics.AccessibilityAction
import semantics.SemanticsActions
import semantics.SemanticsConfiguration
import semantics.SemanticsReceiver
import sheet.CollapseSheetLambda
import sheet.DismissSheetLambda
import sheet.SheetController
import sheet.SheetValue
import specs.EnterSpec
import specs.ExitSpec
import trackers.VelocityTracking
import transitions.EnterExitState
import transitions.EnterTransition
import transitions.ExitTransition
import transitions.LayerHolder
import transitions.TransitionScope
import transitions.Transitions
import units.Velocity
import vectors.Velocities
import velocity.VelocityTracker

/** Function1 whose behaviour is chosen by [kind]. */
class EventHandlerLambda(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val context: Any?
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    /**
     * The result type depends on `kind`: Boolean for 0, a transition for 2, a resolved class or
     * null for 4, a Float for 6, and Unit for the rest.
     */
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                // moves focus with the arrow keys of a physical pad and shows the keyboard on its center key
                var handled = true
                val keyEvent = (p1 as KeyInputEvent).nativeKeyEvent
                val focusManager = target as FocusManager
                val device = keyEvent.device
                // Only events passing all of these device, type and source checks are handled. Any
                // other event returns false, so it can be processed elsewhere.
                if (device != null && device.supportsSource(0x201) && !device.isVirtual && KeyEvents.typeOf(keyEvent) == 2
                        && keyEvent.source != 0x101) {
                    // Key codes 19 to 22 each map to one `moveFocus` direction, and `handled`
                    // takes whatever `moveFocus` reports.
                    if (TextFieldInput.isKey(19, keyEvent)) {
                        handled = (focusManager as FocusOwner).moveFocus(5)
                    } else if (TextFieldInput.isKey(20, keyEvent)) {
                        handled = (focusManager as FocusOwner).moveFocus(6)
                    } else if (TextFieldInput.isKey(21, keyEvent)) {
                        handled = (focusManager as FocusOwner).moveFocus(3)
                    } else if (TextFieldInput.isKey(22, keyEvent)) {
                        handled = (focusManager as FocusOwner).moveFocus(4)
                    } else if (TextFieldInput.isKey(23, keyEvent)) {
                        // Key 23 reports true even when there is no keyboard controller to show.
                        val controller = (context as TextFieldStateHolder).keyboardController
                        if (controller != null) {
                            (controller as DelegatingKeyboardController).show()
                        }
                    } else {
                        // Any other key on a qualifying device is reported as not handled.
                        handled = false
                    }
                } else {
                    handled = false
                }
                return handled
            }
            1 -> {
                val receiver = p1 as SemanticsReceiver
                val scope = context as CoroutineScope
                val controller = target as SheetController
                val sheetState = controller.state
                // Actions are added only while the sheet is not Hidden, and dismiss is always one
                // of them.
                if ((sheetState.currentValue as p1_2<*>).value != SheetValue.Hidden) {
                    val dismiss = DismissSheetLambda(0, controller, scope)
                    val dismissKey = SemanticsActions.DISMISS
                    val dismissAction = AccessibilityAction(null, dismiss)
                    val config = receiver as SemanticsConfiguration
                    config.set(dismissKey, dismissAction)
                    val current = (sheetState.currentValue as p1_2<*>).value
                    val halfExpanded = SheetValue.HalfExpanded
                    // A half-expanded sheet gets an expand action. Otherwise a collapse action is
                    // added only if the anchors include a half-expanded position, so a sheet
                    // without that anchor offers only dismiss.
                    if (current == halfExpanded) {
                        val expand = ExpandSheetLambda(1, controller, scope)
                        config.set(SemanticsActions.EXPAND, AccessibilityAction(null, expand))
                    } else if (sheetState.getAnchors().positions.containsKey(halfExpanded)) {
                        val collapse = CollapseSheetLambda(0, controller, scope)
                        config.set(SemanticsActions.COLLAPSE, AccessibilityAction(null, collapse))
                    }
                }
                return Unit
            }
            2 -> {
                p1 as TransitionScope
                // A fade-in from the target's spec is combined with a fade-out from the context's
                // spec. `p1` is only cast, never read.
                return Transitions.fadeIn(target as EnterSpec, null, 2).togetherWith(Transitions.fadeOut(context as ExitSpec, 2))
            }
            3 -> {
                // Places the content at the origin, drawn through the layer block taken from
                // `context`.
                PlacementScope.placeWithLayer(p1 as PlacementScope, target as Placeable, 0, 0, (context as LayerNode).layerBlock, 4)
                return Unit
            }
            4 -> {
                // resolves a class of a package scope from its Kotlin binary or its Java class
                var resolved: Any? = null
                val request = p1 as ClassRequest
                val resolverContext = context as ResolverContext
                val components = resolverContext.components as ResolverComponents
                val scope = target as LazyPackageScope
                val fragment = scope.packageFragment
                val packageName = fragment.fqName
                val name = request.name
                // The requested simple name is combined with this scope's package to form the id
                // used for lookups.
                val classId = ClassId(packageName, name)
                var sourceClass = request.sourceClass
                val hit: LookupHit?
                if (sourceClass != null) {
                    val finder = components.kotlinClassFinder
                    LazyPackageScope.jvmMetadataVersion(scope)
                    val loaded = ClassLoading.tryLoadClass(sourceClass.getFqName().asString(), finder.classLoader)
                    if (loaded != null) {
                        val binaryClass = KotlinClassFactory.create(loaded)
                        if (binaryClass != null) {
                            hit = LookupHit(binaryClass)
                        } else {
                            hit = null
                        }
                    } else {
                        hit = null
                    }
                } else {
                    hit = components.kotlinClassFinder.findKotlinClass(classId, LazyPackageScope.jvmMetadataVersion(scope))
                }
                val kotlinClass: KotlinClass?
                if (hit != null) {
                    kotlinClass = hit.value as KotlinClass?
                } else {
                    kotlinClass = null
                }
                val ownId: ClassId?
                if (kotlinClass != null) {
                    ownId = ClassIds.classIdOf(kotlinClass.klass)
                } else {
                    ownId = null
                }
                // Resolution continues only when no own id was found, or when that id is top-level
                // (its relative name's parent is root) and not local. Nested or local binaries
                // resolve to null.
                if (ownId == null || ownId.relativeClassName.parent().isRoot() && !ownId.isLocal) {
                    val lookup: LookupResult
                    if (kotlinClass != null) {
                        // A binary whose header kind is not CLASS becomes SyntheticClass, which
                        // later leaves the result null without trying a Java class.
                        if (kotlinClass.header.kind != HeaderKind.CLASS) {
                            lookup = SyntheticClass.INSTANCE
                        } else {
                            val deserializer = (scope.context.components as ResolverComponents).deserializer
                            // Missing class data, or a failed deserialization, both end as
                            // NotFound.
                            val classData = deserializer.readClassData(kotlinClass)
                            val descriptor = if (classData == null) {
                                null
                            } else {
                                deserializer.getComponents().classDeserializer.deserializeClass(ClassIds.classIdOf(kotlinClass.klass), classData)
                            }
                            if (descriptor != null) {
                                lookup = Found(descriptor)
                            } else {
                                lookup = NotFound.INSTANCE
                            }
                        }
                    } else {
                        lookup = NotFound.INSTANCE
                    }
                    // Found returns its descriptor, SyntheticClass returns null, and NotFound
                    // falls through to the Java class path below.
                    if (lookup is Found) {
                        resolved = lookup.descriptor
                    } else if (lookup !is SyntheticClass) {
                        if (lookup !is NotFound) {
                            throw NoWhenBranchMatchedException()
                        }
                        if (sourceClass == null) {
                            // The Java class finder is queried only when the request did not
                            // already carry a source class.
                            sourceClass = components.javaClassFinder.findClass(ClassQuery(classId, null, 4))
                        }
                        if (SourceKind.BINARY == null) {
                            val builder = StringBuilder("Couldn't find kotlin binary class for light class created by kotlin binary file\nJavaClass: ")
                                    .append(sourceClass).append("\nClassId: ").append(classId)
                                    .append("\nfindKotlinClass(JavaClass) = ")
                            val finder = components.kotlinClassFinder
                            LazyPackageScope.jvmMetadataVersion(scope)
                            val loaded = ClassLoading.tryLoadClass(sourceClass!!.getFqName().asString(), finder.classLoader)
                            var binaryClass: KotlinClass? = null
                            val fallbackHit: LookupHit?
                            if (loaded != null && KotlinClassFactory.create(loaded).also { binaryClass = it } != null) {
                                fallbackHit = LookupHit(binaryClass)
                            } else {
                                fallbackHit = null
                            }
                            val message = builder.append(if (fallbackHit != null) fallbackHit.value as KotlinClass? else resolved)
                                    .append("\nfindKotlinClass(ClassId) = ")
                                    .append(KotlinClassFinders.findKotlinClassOrNull(components.kotlinClassFinder, classId,
                                            LazyPackageScope.jvmMetadataVersion(scope))).append('\n').toString()
                            throw IllegalStateException(message)
                        }
                        val classFqName = if (sourceClass != null) sourceClass.getFqName() else null
                        // A LazyJavaClass is built only when the Java class's name is non-root and
                        // its parent equals this package. A class from another package therefore
                        // yields null.
                        if (classFqName != null && !classFqName.isRoot() && classFqName.parent() == fragment.fqName) {
                            resolved = LazyJavaClass(resolverContext, fragment, sourceClass, null)
                        }
                    }
                }
                return resolved
            }
            5 -> {
                (p1 as PlacementScope).place(target as Placeable, 0, 0, ((context as LayerHolder).zIndex as k1_2).h())
                return Unit
            }
            6 -> {
                val state = p1 as EnterExitState
                var alpha = 1.0f
                // Visible keeps alpha 1. PreEnter uses the enter fade's alpha and PostExit the
                // exit fade's, and a transition without a fade also keeps 1. For example, an enter
                // fade with alpha 0 makes PreEnter fully transparent.
                when (state) {
                    EnterExitState.Visible -> {
                    }
                    EnterExitState.PreEnter -> {
                        val fade = (target as EnterTransition).data.fade
                        if (fade != null) {
                            alpha = fade.alpha
                        }
                    }
                    EnterExitState.PostExit -> {
                        val fade = (context as ExitTransition).data.fade
                        if (fade != null) {
                            alpha = fade.alpha
                        }
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
                return alpha
            }
            else -> {
                // ends a drag: computes the release velocity, resets the tracker and reports the stop
                val change = p1 as PointerChange
                val tracker = target as VelocityTracker
                val yTracker = tracker.yTracker
                val xTracker = tracker.xTracker
                // The final pointer change is added before any velocity is computed, so the
                // release sample counts.
                VelocityTracking.addPointerChange(tracker, change)
                val node = context as DragNode
                val maxVelocity = (LocalReads.currentValueOf(node, PlatformLocals.VIEW_CONFIGURATION) as ViewConfiguration).getMaximumFlingVelocity()
                // The same maximum fling velocity limits both axes; a maximum of 8000 gives a
                // limit of (8000, 8000).
                val limit = Velocities.pack(maxVelocity, maxVelocity)
                val limitX = Velocity.getX(limit)
                val noVelocity = 0.0f
                // Written as `!(x > 0)`, so a zero, negative or NaN limit on either axis is
                // rejected.
                if (!(limitX > 0.0f) || !(Velocity.getY(limit) > 0.0f)) {
                    Preconditions.throwIllegalArgument("maximumVelocity should be a positive value. You specified=" + Velocity.describe(limit))
                }
                // Each axis is computed by its own tracker and capped by that axis's limit.
                val releaseVelocity = Velocities.pack(xTracker.calculateVelocity(Velocity.getX(limit)), yTracker.calculateVelocity(Velocity.getY(limit)))
                z_2.p(xTracker.samples, null)
                // Both tracker indices and the last event time are reset after the velocity is
                // read, so the next drag starts from fresh state.
                xTracker.index = 0
                z_2.p(yTracker.samples, null)
                yTracker.index = 0
                tracker.lastEventTime = 0L
                // Without a channel the stop is not reported, though the trackers have already
                // been reset.
                val channel = node.channel as SendChannel<Any?>?
                if (channel != null) {
                    // A NaN on either axis becomes 0 before the velocity is sent.
                    val stopped = Velocities.pack(if (Velocity.getX(releaseVelocity).isNaN()) 0.0f else Velocity.getX(releaseVelocity),
                            if (!Velocity.getY(releaseVelocity).isNaN()) Velocity.getY(releaseVelocity) else noVelocity)
                    // `trySend` does not suspend, and its result is not checked, so an event the
                    // channel refuses is dropped.
                    channel.trySend(DragStopped(stopped))
                }
                return Unit
            }
        }
    }
}
