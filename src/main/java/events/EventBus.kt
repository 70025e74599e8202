package events

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Event Bus - Central hub for publishing and subscribing to events
 */
class EventBus {
    val events = MutableSharedFlow<Event>(
        replay = 0, // Don't replay events to late subscribers
        extraBufferCapacity = 16, // Buffer up to 16 events
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    suspend fun publish(event: Event) {
        // With DROP_OLDEST this never suspends; a full buffer loses its oldest event instead.
        events.emit(event)
    }

    fun publishNow(event: Event) {
        // Never fails here because overflow drops the oldest event; events with no subscriber are
        // lost.
        events.tryEmit(event)
    }

}
