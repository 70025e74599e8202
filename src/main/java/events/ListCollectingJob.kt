package events

import androidx.compose.runtime.n0_2

/**
 * Collects the bus's events, handing a fresh list and the output to the collector
 */
class ListCollectingJob(
    private val eventBus: EventBus,
    private val output: n0_2,
) {
    suspend fun collect() {
        // A new list per call, so collections never share items.
        val items = mutableListOf<Item>()
        eventBus.events.collect(
            ListCollector(
                items = items,
                output = output,
            )
        )
    }
}
