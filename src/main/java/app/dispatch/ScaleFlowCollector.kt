package app.dispatch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Collects the animator scale flow into the scale holder.
 */
class ScaleFlowCollector(
    @JvmField val flow: StateFlow<*>,
    @JvmField val state: AnimationScaleHolder,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Collecting a StateFlow never completes normally, so this runs until the coroutine is
        // cancelled.
        flow.collect(ScaleStateWriter(state, 0))
    }
}
