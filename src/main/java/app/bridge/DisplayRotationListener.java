/*
 * Reacts to display changes by reporting the current rotation to an optional callback. When the
 * derived device orientation differs from the last one seen, it records the new value and posts a
 * notification to the main thread. Added and removed displays are ignored.
 */
package app.bridge;

import app.camera2.DispatchRunnable;
import app.camera2.RotationCallback;

import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public final class DisplayRotationListener implements DisplayManager.DisplayListener {
    public final OrientationTracker r;

    public DisplayRotationListener(OrientationTracker r) { this.r = r; }

    @Override
    public final void onDisplayAdded(int displayId) {
    }

    @Override
    public final void onDisplayChanged(int displayId) {
        RotationCallback listener = r.rotationCallback;
        // The rotation callback is optional; the orientation check below runs whether or not it is
        // set.
        if (listener != null) {
            listener.invoke(r.getDisplay().getRotation());
        }
        PlatformChannel.DeviceOrientation nextOrientation = r.currentOrientation();
        if (nextOrientation != r.lastOrientation) {
            // lastOrientation is updated before the post, so repeated change events with the same
            // orientation post only once.
            r.lastOrientation = nextOrientation;
            new Handler(Looper.getMainLooper()).post(
                    new DispatchRunnable(2, r, nextOrientation));
        }
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
    }
}
