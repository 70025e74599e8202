/*
 * Holds a selection position and its SnapState. position and the state's mode, offset and limit
 * start at -1 rather than 0, while every boolean starts false.
 */
package app.dispatch2;

public final class SelectionTracker {
    public boolean enabled;
    public boolean hasPending;
    public boolean restoring;
    public final SnapState state;
    public int position;

    public SelectionTracker() {
        SnapState snapState = new SnapState();
        snapState.mode = -1;
        snapState.offset = -1;
        snapState.limit = -1;
        this.state = snapState;
        this.position = -1;
    }
}
