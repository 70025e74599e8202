/*
 * Links camera state to a shared control holder. Each non-null state update is stored, registered
 * with the state tracker through b and then a (the latter with config.e), and passed to the
 * holder. reset instead fails the holder's pending deferred operations and then calls the
 * tracker's b once more.
 */
package app.camera3;

import C.CameraConfig;
import C.ControlCallback;
import C.CameraState;
import C.StateTracker;

import androidx.camera.core.CameraControl$OperationCanceledException;

import kotlin.Unit;

import kotlinx.coroutines.CompletableDeferred;

public final class CameraControlSession implements ControlCallback {

    public final y.ControlHolder controlHolder;

    public final CameraConfig config;

    public final StateTracker stateTracker;

    public CameraState state;

    public CameraControlSession(y.ControlHolder controlHolder, CameraConfig cameraConfig, StateTracker stateTracker) {
        this.controlHolder = controlHolder;
        this.config = cameraConfig;
        this.stateTracker = stateTracker;
    }

    @Override
    public final void onStateUpdated(CameraState cameraState) {
        // The field is overwritten even with null, but a null state skips the tracker and holder
        // calls.
        this.state = cameraState;
        if (cameraState != null) {
            StateTracker tracker = this.stateTracker;
            y.ControlHolder holder = this.controlHolder;
            tracker.b(holder);
            tracker.a(holder, this.config.e);
            holder.a(cameraState, false);
        }
    }

    @Override
    public final void reset() {
        y.ControlHolder holder = this.controlHolder;
        // Both pending slots are read and cleared inside the holder's lock, and each is nulled
        // before it is failed, so a repeated reset finds both slots empty.
        synchronized (holder.lock) {
            CompletableDeferred first = holder.pendingFirst;
            if (first != null) {
                holder.pendingFirst = null;
                first.completeExceptionally(new CameraControl$OperationCanceledException("The camera control has became inactive."));
            }
            CompletableDeferred second = holder.pendingSecond;
            if (second != null) {
                holder.pendingSecond = null;
                second.completeExceptionally(new CameraControl$OperationCanceledException("The camera control has became inactive."));
            }
            Unit unit = Unit.a;
        }
        // Called after the lock is released, so the tracker is not invoked while the holder's lock
        // is held.
        this.stateTracker.b(this.controlHolder);
    }
}
