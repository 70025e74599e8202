/*
 * Completion handler clearing the owner's pendingDeferred only if it still holds this same
 * deferred.
 */
package app.camera2

import kotlinx.coroutines.CompletableDeferred

class ClearDeferredCallback(
  val deferred: CompletableDeferred<*>,
  val owner: CaptureController
) : Function1<Throwable?, Unit> {
  override fun invoke(cause: Throwable?) {
    if (deferred == owner.pendingDeferred) {
      owner.pendingDeferred = null
    }
  }
}
