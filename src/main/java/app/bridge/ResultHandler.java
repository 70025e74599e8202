/*
 * Finishes a pending permission request by resetting the shared PendingState and then reporting
 * the reason through the reporter.
 */
package app.bridge;

public final class ResultHandler {

    public final PendingState pending;
    public final PermissionResultReporter callback;

    public ResultHandler(PendingState pending, PermissionResultReporter callback) {
        this.pending = pending;
        this.callback = callback;
    }

    // Clears the pending request before reporting the outcome.
    public final void complete(String reason) {
        pending.busy = false;
        // Dropping the listener as well as the flag leaves no stale listener for the next request.
        pending.current = null;
        callback.reportScanError(reason);
    }
}
