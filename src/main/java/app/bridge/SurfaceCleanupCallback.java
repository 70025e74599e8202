/*
 * Surface producer callback that, on cleanup, invalidates the owning subscription and completes
 * its completer with null; availability events do nothing.
 */
package app.bridge;

import app.core2.Subscription;

import io.flutter.view.TextureRegistry;

public final class SurfaceCleanupCallback implements TextureRegistry.SurfaceProducer.Callback {
    public final Subscription owner;
    public SurfaceCleanupCallback(Subscription owner) { this.owner = owner; }
    @Override
    public final void onSurfaceAvailable() {}
    @Override
    public final void onSurfaceCleanup() {
        owner.invalidate();
        // Invalidation happens first, so anything waiting on the completer resumes only after the
        // subscription is already invalid.
        owner.completer.set(null);
    }
}
