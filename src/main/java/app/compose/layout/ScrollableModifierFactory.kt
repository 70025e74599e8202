/*
 * Builds a scrollable Modifier for an OrientationState during composition. It reads three composer
 * slots in a fixed order: a ValueLambda over the state, a DeltaScrollState wrapping the latest
 * delta callback, and a ScrollableDelta over that target and the state. It then passes the
 * ScrollableDelta, the current axis, an enabled flag and a direction flag to
 * androidx.compose.foundation.gestures.a_2.b. The c0 call at the start is matched by q(false)
 * before returning.
 */
package app.compose.layout

import androidx.compose.runtime.B_2
import androidx.compose.runtime.m
import androidx.compose.runtime.p1_2
import androidx.compose.runtime.r_2
import app.callbacks.IndexedLambda
import app.function.TriFunction
import app.gestures.Axis
import app.gestures.DeltaScrollState
import app.gestures.ScrollTarget
import events.EventBus
import app.modifier.EmptyModifier
import app.modifier.UiModifier
import app.platform.PlatformLocals
import app.platform.ValueLambda
import app.unit.Direction
import kotlin.jvm.internal.t_2

// 상태의 방향과 레이아웃 방향에 따라 스크롤 가능한 Modifier 를 만든다.
class ScrollableModifierFactory(@JvmField val state: OrientationState, @JvmField val isEnabled: Boolean, @JvmField val interactionSource: EventBus) : t_2<Any?>(3), TriFunction {
    override fun invoke(modifierArg: Any?, composerArg: Any?, changedArg: Any?): Any? {
        modifierArg as UiModifier
        val composer = composerArg as m
        (changedArg as Number).toInt()
        val empty = androidx.compose.runtime.l.b
        val c = composer as r_2
        c.c0(805428266)
        val rtl = if (c.j(PlatformLocals.layoutDirection) == Direction.Rtl) 1 else 0
        val vs = state
        // z is false only for a horizontal axis under right-to-left layout. For example,
        // horizontal with Rtl gives false, while vertical with Rtl, or horizontal with Ltr, gives
        // true.
        val z = (vs.orientation as p1_2<*>).value as Axis == Axis.Vertical || rtl == 0
        val stateChanged = c.f(vs)
        var onDelta = c.Q()
        // The ValueLambda is rebuilt when f(vs) reports a change or the slot still holds the empty
        // marker.
        if (stateChanged || onDelta === empty) {
            onDelta = ValueLambda(vs, 3)
            c.n0(onDelta)
        }
        val latestOnDelta = B_2.u(onDelta as Function1<*, *>, c)
        var scrollTarget = c.Q()
        // Unlike the other two slots, this target is created only once. Changes are picked up
        // through the value returned by B_2.u rather than by rebuilding it.
        if (scrollTarget === empty) {
            val created = DeltaScrollState(IndexedLambda(latestOnDelta, 17))
            c.n0(created)
            scrollTarget = created
        }
        val target = scrollTarget as ScrollTarget
        val deltaChanged = c.f(target) or c.f(vs)
        var delta = c.Q()
        // Rebuilt when either the target or the state changes, so the ScrollableDelta always pairs
        // the current two.
        if (deltaChanged || delta === empty) {
            delta = ScrollableDelta(target, vs)
            c.n0(delta)
        }
        val scrollDelta = delta as ScrollableDelta
        val orientation = (vs.orientation as p1_2<*>).value as Axis
        // A limit whose h() returns 0.0f disables scrolling even when isEnabled is true.
        val enabled = isEnabled && (vs.limit as androidx.compose.runtime.k1_2).h() != 0.0f
        val result = androidx.compose.foundation.gestures.a_2.b(EmptyModifier.INSTANCE, scrollDelta, orientation, null, enabled, z, null, interactionSource)
        c.q(false)
        return result
    }
}
