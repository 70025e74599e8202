/*
 * Turns a coroutine into a future: attachCompleter launches AttachCompleterBlock in the given
 * scope with the completer, host, count and timeout, and returns the launched Job as the future's
 * label.
 */
package app.camera2

import androidx.concurrent.futures.CallbackToFutureAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ScopedFutureResolver(
    val scope: CoroutineScope,
    val host: ScopeHost,
    val completionCount: Int,
    val timeoutSeconds: Int,
) : CallbackToFutureAdapter.Resolver<Any?> {
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any {
        val count = completionCount
        val seconds = timeoutSeconds
        val h = host
        return scope.launch(block = AttachCompleterBlock(completer, null, h, count, seconds))
    }
}
