package app.dispatch

import android.view.Choreographer
import androidx.compose.runtime.MonotonicFrameClock
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A [MonotonicFrameClock] that uses [choreographer] for frame callbacks, and runs as part
 * of the [AndroidUiDispatcher] [dispatcher].
 */
class AndroidFrameClock(
    val choreographer: Choreographer,
    val dispatcher: AndroidUiDispatcher
) : MonotonicFrameClock {

    override suspend fun <R> withFrameNanos(onFrame: (frameTimeNanos: Long) -> R): R =
        suspendCancellableCoroutine { co ->
            val callback =
                FrameCallbackRequest<R>(co, this, onFrame)
            // Sharing the dispatcher's choreographer lets this request join the dispatcher's
            // pending frames, so it runs inside the dispatcher's frame and needs no separate
            // callback.
            if (dispatcher.choreographer == choreographer) {
                // same choreographer as the dispatcher: queue the request with its
                // pending frames and schedule one dispatcher frame callback
                synchronized(dispatcher.lock) {
                    dispatcher.pendingFrames.add(callback)
                    // The scheduled flag is read and set under the lock, so only one dispatcher
                    // frame callback is posted however many requests queue up.
                    if (!dispatcher.scheduled) {
                        dispatcher.scheduled = true
                        dispatcher.choreographer.postFrameCallback(dispatcher.frameCallback)
                    }
                }
                // On cancellation the request is removed so a later frame cannot resume a
                // cancelled continuation.
                co.invokeOnCancellation {
                    dispatcher.removeFrameCallback(callback)
                }
            } else {
                choreographer.postFrameCallback(callback)
                co.invokeOnCancellation {
                    choreographer.removeFrameCallback(callback)
                }
            }
        }
}
