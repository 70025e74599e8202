package events

import androidx.compose.runtime.n0_2
import counting.CountingCollector

/**
 * Collects the bus's events, handing a fresh list and the output to the collector
 */
internal class CountingCollectingJob(
    private val eventBus: EventBus,
    private val output: n0_2,
) {
    suspend fun collect() {
        // A new list per call, so repeated collections never share items.
        val items = mutableListOf<Item>()
        // A shared flow never completes, so this suspends until cancelled.
        eventBus.events.collect(
            CountingCollector(
                2,
                items = items,
                output = output,
            )
        )
    }
}
