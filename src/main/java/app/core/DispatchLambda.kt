/*
 * Acts as one two-argument callback whose behaviour is chosen by kind, using the captured target
 * and extra values as inputs. Kind 0 records a draw target on a coordinator and runs the draw
 * block under snapshot observation. Kind 5 turns a connection event into a retry or disconnect
 * transition. Kinds 1 to 4 forward to composable functions, and any other kind builds a popup
 * layout node.
 */
package app.core

import androidx.compose.runtime.B_2
import androidx.compose.runtime.l
import androidx.compose.runtime.m
import androidx.compose.runtime.n0_2
import androidx.compose.runtime.r_2
import androidx.compose.ui.layout.a_2
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import com.valtatix.android.internal.common.modal.data.model.Wallet
import connection.ConnectionManager
import elements.Element
import graphics.Target
import itemlist.ItemListKt
import kotlin.Unit
import layer.GraphicsLayer
import measure.MeasurePolicy
import modal.ModalState
import modifier.EmptyModifier
import modifier.Modifier
import modifier.Modifiers
import org.slf4j.helpers.k_2
import platform.ComposeView
import platform.PlatformLambda
import popup.PopupLayout
import popup.PopupMeasurePolicy
import popup.PopupSemantics
import semantics.SemanticsModifiers
import state.ConnectionEvent
import state.ConnectionState
import state.Disconnected
import state.WaitingToRetry
import statemachine.StateMachineBuilder
import walletui.WalletUiKt

class DispatchLambda(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val extra: Any?,
) : Function2<Any?, Any?, Any?> {
    /**
     * Takes target first and kind third, then passes kind, target and extra to the primary
     * constructor in its own order.
     */
    constructor(target: Any?, ignored: Int, kind: Int, extra: Any?) : this(kind, target, extra)

    /**
     * Any kind outside 0 to 5 falls into the popup branch at the end.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = when (kind) {

        // Records the draw target and observes reads made while drawing
        0 -> {
            val w = p1 as Target
            val cv = p2 as GraphicsLayer
            val m = target as NodeCoordinator
            val n = m.layoutNode
            // A detached node only sets drawSkipped to true and never asks for an owner.
            if (n.isAttached()) {
                m.drawCanvas = w
                m.drawParentLayer = cv
                (Owners.requireOwner(n) as ComposeView).snapshotObserver.observeReads(m, CoordinatorCallbacks.onDrawInvalidated, extra as DrawBlock)
                m.drawSkipped = false
            } else {
                m.drawSkipped = true
            }
            Unit
        }
        // Schedules a retry when the backoff strategy allows it, otherwise disconnects
        5 -> {
            val y = extra as StateMachineBuilder
            val u = p1 as ConnectionState
            p2 as ConnectionEvent
            val t = target as ConnectionManager
            val b = t.backoffStrategy
            // The retry is scheduled before the transition, so WaitingToRetry holds its handle
            // together with attempt 0 and the same delay ms.
            if (b.shouldBackoff) {
                val ms = b.backoffDurationMillisAt(0)
                StateMachineBuilder.transitionTo(y, u, WaitingToRetry(ConnectionManager.scheduleRetry(t, ms), 0, ms))
            } else {
                StateMachineBuilder.transitionTo(y, u, Disconnected.instance)
            }
        }
        // In kinds 1 to 4, p2 is only cast and its value is never read; a fixed number goes
        // through B_2.z instead.
        1 -> {
            val f = p1 as m
            p2 as Number
            AndroidCompositionLocals_androidKt.a(target as ComposeView, extra as Function2<m, Int, Unit>, f, B_2.z(1))
            Unit
        }
        2 -> {
            val h = p1 as m
            p2 as Number
            ItemListKt.ItemList(target as List<*>, extra as Collection<*>, h, B_2.z(1))
            Unit
        }
        3 -> {
            val j = p1 as m
            p2 as Number
            k_2.m(target as Modifier, extra as Element, j, B_2.z(0x31))
            Unit
        }
        4 -> {
            val l = p1 as m
            p2 as Number
            WalletUiKt.WalletItem(target as ModalState, extra as Wallet, l, B_2.z(0x49))
            Unit
        }
        else -> {
            val q = p1 as r_2
            val r = (p2 as Number).toInt()
            val s = target as PopupLayout
            // For r = 3, q.T gets 1 and true; for r = 2, it gets 0 and false.
            if (q.T(r and 1, (r and 3) != 2)) {
                val t1 = q.Q()
                val t2 = l.b
                // If q.Q() returns l.b, PopupSemantics.instance is stored with q.n0 and used;
                // otherwise the stored value is reused.
                val t3 = if (t1 === t2) PopupSemantics.instance.also { q.n0(it) } else t1
                val t4 = SemanticsModifiers.semantics(EmptyModifier.instance, false, t3 as Function1<*, *>)
                val t5 = q.h(s)
                val t6 = q.Q()
                // The lambda is rebuilt when q.h(s) returns true or when the slot still holds l.b.
                val t7 = if (t5 || t6 === t2) PlatformLambda(s, 0xC).also { q.n0(it) } else t6
                // Alpha stays 0 until the popup can calculate its position.
                val t8 = WalletUiKt.alpha(a_2.e(t4, t7 as Function1<*, *>), if (s.canCalculatePosition) 1f else 0f)
                val t9 = extra as n0_2
                // The content lambda is read from extra's value on each run of this branch.
                val t11 = t9.value as Function2<m, Int, Unit>
                val t12 = q.Q()
                val t13 = if (t12 === t2) PopupMeasurePolicy.instance.also { q.n0(it) } else t12
                val t14 = t13 as MeasurePolicy
                val t15 = java.lang.Long.hashCode(q.T)
                val t16 = q.l()
                val t17 = Modifiers.materialize(q, t8)
                val t18 = UiNodeOps.create
                q.g0()
                // When q.S is true the node is created with UiNodeOps.create; otherwise q.q0() is
                // called.
                if (q.S) q.k(t18) else q.q0()
                // Measure policy, locals, key hash and modifier are written in this order before
                // the content runs.
                B_2.w(q, t14, UiNodeOps.setMeasurePolicy)
                B_2.w(q, t16, UiNodeOps.setLocals)
                val t19 = UiNodeOps.setKeyHash
                // The key hash is written only when q.S is true or when the stored value differs
                // from t15.
                if (q.S || q.Q() != t15) org.bouncycastle.jcajce.provider.asymmetric.a_2.u(t15, q, t15, t19)
                B_2.w(q, t17, UiNodeOps.setModifier)
                // Content is emitted inside the node, and q.q(true) then closes it.
                t11.invoke(q, 0)
                q.q(true)
            } else {
                // When q.T returns false, q.W() runs and nothing is emitted.
                q.W()
            }
            Unit
        }
    }
}
