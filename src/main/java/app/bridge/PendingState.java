/*
 * Mutable holder for whether a permission request is in progress, together with its listener.
 */
package app.bridge;

public final class PendingState {
    public boolean busy;
    public PermissionListener current;
}
