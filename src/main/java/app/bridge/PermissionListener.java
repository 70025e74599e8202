package app.bridge;

/** Waits for the answer to a camera permission request; PendingState holds the one in flight. */
public interface PermissionListener {}
