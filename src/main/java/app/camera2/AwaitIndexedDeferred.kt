package app.camera2

import kotlinx.coroutines.Deferred

/**
 * Awaits one indexed value from a deferred list, returning null for out-of-range requests.
 */
suspend fun awaitIndexedDeferred(valuesDeferredList: Deferred<List<Deferred<Any?>>>, index: Int): Any? {
    val items = valuesDeferredList.await()
    // Awaits the outer list first, then only the selected element.
    return if (index >= items.size) null else items[index].await()
}
