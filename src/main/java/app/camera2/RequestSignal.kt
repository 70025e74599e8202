/*
 * Pairs a request number with the deferred that is completed for that request.
 */
package app.camera2

import kotlinx.coroutines.CompletableDeferred

data class RequestSignal(val requestNo: Int, val signal: CompletableDeferred<Any>)
