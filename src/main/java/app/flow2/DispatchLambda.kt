/*
 * Turns one call argument plus two captured values into one of eight unrelated results. The `kind`
 * value chosen at construction picks the branch, and `owner`, `payload` and the argument `p1` are
 * cast to whatever that branch needs. The branches cover several jobs: storing a pixel size
 * converted to dp, building date-picker state, registering a lifecycle relay, composing an enter
 * transition, attaching a view holder to a compose host, launching wallet event handling,
 * describing a function signature, and starting a motion runner. Some branches ignore `p1`. A
 * value of the wrong type fails its cast with a ClassCastException.
 */
package app.flow2

import adapters.OffsetFunction
import androidx.compose.runtime.n0_2
import androidx.lifecycle.y_2
import com.valtatix.android.internal.common.scope
import geometry.FloatPacking
import java.util.Locale
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import layout.ComposeOwner
import layout.LayoutNodeRef
import material.DatePickerStateHolder
import material.SelectableDatesPolicy
import motion.FadeSpec
import motion.MotionDisposal
import motion.MotionRunner
import motion.OffsetSpec
import platform.AccessibilityBridge
import platform.AndroidComposeHost
import screens.InitialOffset
import screens.LifecycleEventRelay
import screens.ObserverRelease
import screenstate.LifecycleCallbacks
import signatures.FunctionSignatureBuilder
import signatures.TypeQualifiers
import transitions.EnterEffect
import transitions.SlideEffect
import transitions.TransitionValues
import transitions.fadeInWith
import units.DpDimensions
import units.PixelSize
import units.ScreenDensity
import viewcompat.ViewAccessibility
import viewinterop.ViewHolder
import walletcontrol.WalletEventController
import walletevents.WalletEvent

/**
 * Kinds 0 to 6 have their own branches; any other value, including negatives, takes the final else
 * branch. The `1` passed to Lambda is the arity and matches Function1.
 */
class DispatchLambda(val kind: Int, val owner: Any?, val payload: Any?) : Lambda<Any?>(1), Function1<Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            // PixelSize keeps width and height in one packed value, and widthOf and heightOf take
            // the two halves back out.
            val packed = (p1 as PixelSize).packed
            val state = payload as n0_2<Any?>
            val density = owner as ScreenDensity
            // Each dimension goes through density.toDp on its own, and the two dp floats are
            // packed back into one value for DpDimensions.
            val size = FloatPacking.pack(
                density.toDp(PixelSize.widthOf(packed)),
                density.toDp(PixelSize.heightOf(packed)),
            )
            state.value = DpDimensions(size)
            Unit
        }
        1 -> {
            // The list needs at least five entries in this order: selected date, displayed month,
            // first year, last year, display mode. The first two may be null, but a null in slots
            // 2 to 4 fails its cast. For example, [null, null, 1900, 2100, 0] gives the inclusive
            // range 1900..2100.
            val values = p1 as List<*>
            val selectedDate = values[0] as Long?
            val displayedMonth = values[1] as Long?
            val yearRange = IntRange(values[2] as Int, values[3] as Int)
            val displayMode = values[4] as Int
            DatePickerStateHolder(
                selectedDate,
                displayedMonth,
                yearRange,
                displayMode,
                owner as SelectableDatesPolicy,
                payload as Locale,
            )
        }
        2 -> {
            val relay = LifecycleEventRelay(payload as LifecycleCallbacks)
            val lifecycleOwner = owner as y_2
            // The relay is handed to the lifecycle's `a` before the release object is built, so
            // the returned ObserverRelease holds this same relay and owner.
            lifecycleOwner.lifecycle.a(relay)
            ObserverRelease(lifecycleOwner, relay)
        }
        3 -> {
            val spec = owner as OffsetSpec
            val slide = SlideEffect(OffsetFunction(InitialOffset.INSTANCE, 2), spec)
            // The slide built from the offset function and `spec` comes first, and `plus` then
            // joins it with a fade made from the payload's FadeSpec.
            EnterEffect(TransitionValues(slide = slide)).plus(fadeInWith(payload as FadeSpec))
        }
        4 -> {
            val composeOwner = p1 as ComposeOwner
            val holder = owner as ViewHolder
            // Only an AndroidComposeHost gets map and accessibility registration; any other owner
            // goes straight to the reparenting check below.
            val host = composeOwner as? AndroidComposeHost
            if (host != null) {
                val node = payload as LayoutNodeRef
                // Both maps are filled so that a lookup works from holder to node and from node to
                // holder; the holder is added as a view between the two puts.
                host.androidViewsHandler.holderToLayoutNode.put(holder, node)
                host.androidViewsHandler.addView(holder)
                host.androidViewsHandler.layoutNodeToHolder.put(node, holder)
                holder.importantForAccessibility = 1
                ViewAccessibility.setDelegate(holder, AccessibilityBridge(host, node, host))
            }
            // The check stops the inner view from being added a second time when the holder is
            // already its parent.
            if (holder.view.parent != holder) {
                holder.addView(holder.view)
            }
            Unit
        }
        5 -> {
            val event = p1 as WalletEvent
            val controller = owner as WalletEventController
            val onHandled = payload as () -> Unit
            // The coroutine runs in the shared `scope`, not in the caller's, so this branch
            // returns Unit at once. onHandled runs only after handle returns without throwing.
            scope.launch {
                controller.handle(event)
                onHandled()
            }
            Unit
        }
        6 -> {
            val builder = p1 as FunctionSignatureBuilder
            val ownerType = owner as String
            // The owner string becomes the first parameter, qualified only as ARGUMENT. The
            // payload string becomes the second parameter, with four qualifiers. The owner string
            // is also used again as the return type.
            builder.parameter(ownerType, TypeQualifiers.ARGUMENT)
            val payloadType = payload as String
            builder.parameter(
                payloadType,
                TypeQualifiers.ARGUMENT,
                TypeQualifiers.ARGUMENT,
                TypeQualifiers.ELEMENT,
                TypeQualifiers.RESULT,
            )
            builder.returns(ownerType, TypeQualifiers.RESULT)
            Unit
        }
        else -> {
            val coroutineScope = owner as CoroutineScope
            val runner = payload as MotionRunner
            // UNDISPATCHED starts runner.run() on the current thread and keeps it there until its
            // first suspension, before launch returns. The MotionDisposal is then returned to the
            // caller.
            coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) { runner.run() }
            MotionDisposal()
        }
    }
}
