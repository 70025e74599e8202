/*
 * Hands out futures for a scoped operation and for a release, each built from a resolver given the
 * host's current scope, the host, the completion count and the timeout.
 */
package app.camera2

import app.concurrent.Qualifiers
import app.listenable.PendingFuture
import app.provider.FutureProvider

class FutureSource(
    val host: ScopeHost,
    val completionCount: Int,
    val timeoutSeconds: Int,
) : FutureProvider {

        override fun scopedFuture(): PendingFuture =
        Qualifiers.getFuture(ScopedFutureResolver(host.scopeHolder.scope, host, completionCount, timeoutSeconds))

        override fun releaseFuture(): PendingFuture =
        Qualifiers.getFuture(ReleaseResolver(host.scopeHolder.scope, host, completionCount, timeoutSeconds))
}
