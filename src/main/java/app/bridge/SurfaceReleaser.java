/*
 * Consumer that releases a fixed Surface whenever a SurfaceEvent arrives.
 */
package app.bridge;

import android.view.Surface;

import app.core2.SurfaceEvent;

import app.function.ConsumerCallback;

public final class SurfaceReleaser implements ConsumerCallback {
    public final Surface surface;
    public SurfaceReleaser(Surface surface) { this.surface = surface; }
    @Override
    public final void accept(Object obj) {
        SurfaceEvent event = (SurfaceEvent) obj;
        surface.release();
        // The event's contents are not read; getClass() throws NullPointerException for a null
        // event, but only after the surface has been released.
        event.getClass();
    }
}
