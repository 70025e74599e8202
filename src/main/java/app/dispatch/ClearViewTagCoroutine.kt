/*
 * Suspends until the first element of the slot's flow that the given predicate accepts, then
 * removes one tag from the view, but only while the view's composition context is still this same
 * slot. The same guarded removal also runs when the wait throws, including on cancellation, and
 * the exception is then rethrown. The state field drives resumption: 0 starts the wait, 1 finishes
 * after being resumed, and any other value throws.
 */
package app.dispatch

import android.view.View
import androidx.compose.runtime.N0_2
import androidx.compose.runtime.T0_2
import app.continuations.Continuation
import app.coroutines.SuspendLambda
import app.intrinsics.CoroutineSingletons
import app.results.ResultSupport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

class ClearViewTagCoroutine(val slot: T0_2, val view: View, completion: Continuation<*>?) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<Any?, Any?, Any?> {
    var state = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = ClearViewTagCoroutine(slot, view, completion)

    /**
     * Each call goes through create, so a fresh instance starting at state 0 is driven with Unit
     * rather than this one being reused.
     */
    override fun invoke(p0: Any?, p1: Any?): Any? = (create(p0 as CoroutineScope, p1 as Continuation<*>) as ClearViewTagCoroutine).invokeSuspend(Unit)

    override fun invokeSuspend(value: Any?): Any? {
            val owner = CoroutineSingletons.COROUTINE_SUSPENDED
            val frame = state
            val saved = slot
            val host = view
            if (frame == 0) {
                ResultSupport.throwIfFailure(value)
                try {
                    state = 1
                    // state is set to 1 before first is called, so if it suspends, the next
                    // invokeSuspend call takes the resumed branch.
                    val value = first(saved.t, N0_2(2, null), this)
                    if (value === owner) return owner
                } catch (e: Throwable) {
                    if (CompositionContexts.findCompositionContext(host) === saved) host.setTag(2131296345, null)
                    throw e
                }
            } else if (frame != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            } else {
                try {
                    ResultSupport.throwIfFailure(value)
                } catch (e: Throwable) {
                    // A failed resume still removes the tag before the exception propagates, so
                    // the view is not left pointing at this slot.
                    if (CompositionContexts.findCompositionContext(host) === saved) host.setTag(2131296345, null)
                    throw e
                }
            }
            // The view's composition context tag is only cleared while it still points to this slot.
            if (CompositionContexts.findCompositionContext(host) === saved) host.setTag(2131296345, null)
            return Unit
        }
}
