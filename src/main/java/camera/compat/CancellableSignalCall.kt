/*
 * Turns a callback-based credential creation into a suspending call. The receiver is cast to
 * AudioHost, so any implementer that is not also an AudioHost fails with ClassCastException. The
 * continuation is passed wrapped in a ContinuationCallback, and cancelling the coroutine cancels
 * the CancellationSignal.
 */
package camera.compat

import android.content.Context
import android.os.CancellationSignal
import app.callback.ContinuationCallback
import app.dispatch.AudioHost
import kotlinx.coroutines.suspendCancellableCoroutine

interface CancellableSignalCall {
    suspend fun createCredential(context: Context, request: CredentialRequest): CredentialResult {
        return suspendCancellableCoroutine { continuation ->
            val signal = CancellationSignal()
            // Registered before createAsync starts, so a coroutine cancelled at any point also
            // cancels the pending operation through the signal.
            continuation.invokeOnCancellation {
                signal.cancel()
            }
            val callback = ContinuationCallback(continuation, 1)
            val executor = CallbackExecutor()
            (this as AudioHost).createAsync(
                context,
                request,
                signal,
                executor,
                callback
            )
        }
    }
}
