/*
 * Continuation frame for the suspending DebugFlags.searchSelection call; it holds that call's
 * locals across suspension.
 */
package app.flow2;

import app.compose.layout.FrameCallbackRequest;
import app.continuation.Continuation;
import app.coroutines.Continuation2;
import app.debug.DebugFlags;
import app.input.InputNode;
import app.input.InputState;

public final class SelectionSearchContinuation extends Continuation2 {
    public InputState state;
    public FrameCallbackRequest scope;
    public InputNode node;
    public Object result;
    public int labelFlags;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of labelFlags, then re-enters searchSelection with null arguments so
        // that it resumes from the state saved in this frame.
        this.labelFlags |= Integer.MIN_VALUE;
        return DebugFlags.searchSelection(null, null, null, this);
    }

    public SelectionSearchContinuation(Continuation continuation) {
        super(continuation);
    }
}
