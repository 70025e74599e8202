/*
 * Runs eventHandler's handler on every item of SessionEvents.events and suspends until that flow
 * ends or the coroutine is cancelled.
 */
package app.ui.root

import app.dispatch2.ContextSession
import events.SessionEvents
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

public suspend fun collectSharedFlow(clusterStack: () -> Unit, navHost: ContextSession) {
    return SessionEvents.events
        .onEach(eventHandler(clusterStack, navHost))
        .collect()
}
