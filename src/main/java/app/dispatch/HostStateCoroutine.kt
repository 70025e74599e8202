/*
 * Suspending entry that runs the foreground task of the host's view.
 */
package app.dispatch

suspend fun runHostState(host: HostViewScope) {
    val agent = host.view
    agent.foregroundTask.runTask()
}
