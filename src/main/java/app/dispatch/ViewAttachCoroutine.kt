/*
 * Runs while the view is attached: it optionally seeds and then follows the animator scale, and
 * then suspends in the runner built from holder until that finishes. Scale syncing happens only
 * when the ref already holds an AnimationScaleHolder. The finally block cancels the scale
 * collection whenever the coroutine ends, whether normally, by exception or by cancellation, and
 * always unregisters the lifecycle observer.
 */
package app.dispatch

import android.view.View
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps the animation scale in sync while the recomposer runs, then cancels the
 * collection and removes the lifecycle observer.
 */
class ViewAttachCoroutine(
    @JvmField val state: Ref.ObjectRef<*>,
    @JvmField val holder: androidx.compose.runtime.T0_2,
    @JvmField val lifecycleOwner: LifecycleOwner,
    @JvmField val observer: RecomposerLifecycleObserver,
    @JvmField val view: View,
) : suspend (CoroutineScope) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        // Starts as null so the finally block cancels only a collector that was actually launched.
        var job: Job? = null
        try {
            val scaleHolder = state.element as AnimationScaleHolder?
            job = if (scaleHolder != null) {
                val flow = AnimatorScaleSupport.scaleFlow(view.context.applicationContext)
                // The flow's current value is written before collection starts, so the holder is
                // up to date before the first emission arrives.
                val floatValue = (flow.value as Number).toFloat()
                (scaleHolder.scale as androidx.compose.runtime.k1_2).l(floatValue)
                scope.launch(block = ScaleFlowCollector(flow, scaleHolder))
            } else {
                null
            }
            // The frame clock is taken from this coroutine's own context, and the runner is then
            // executed through withContext, which suspends here until it returns.
            val runner = androidx.compose.runtime.S0_2(holder, null)
            val frameClock = androidx.compose.runtime.B_2.k(coroutineContext)
            withContext(
                holder.a,
                androidx.compose.runtime.Q0_2(holder, runner, frameClock, null) as suspend CoroutineScope.() -> Unit,
            )
        } finally {
            job?.cancel()
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}
