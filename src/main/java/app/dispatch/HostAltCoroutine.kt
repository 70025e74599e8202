/*
 * Suspending entry that executes the background task of the host's view.
 */
package app.dispatch

suspend fun runHostAlt(host: HostViewScope) {
    val agent = host.view
    agent.backgroundTask.execute()
}
