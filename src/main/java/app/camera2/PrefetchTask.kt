/*
 * A suspending task that asks the owner's prefetcher to load the given keys with the refresh flag,
 * then suspends until the deferred result arrives and returns it.
 */
package app.camera2

import java.util.LinkedHashSet

import kotlinx.coroutines.CoroutineScope

class PrefetchTask(
    private val owner: PrefetchOwner,
    private val refresh: Boolean,
    private val keys: LinkedHashSet<Any?>
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? =
        PrefetchOwner.prefetcherOf(owner).prefetchAsync(keys, refresh).await()
}
