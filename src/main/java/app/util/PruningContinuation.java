/*
 * Continuation frame for ProcessingQueue.process; it keeps that call's state across suspension.
 */
package app.util;

import app.coroutines.Continuation2;

public final class PruningContinuation extends Continuation2 {
    public int state;
    public int labelIndex;
    public Object result;
    public final ProcessingQueue queue;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the label's sign bit and re-enters process with this frame, so that it resumes
        // where it suspended.
        this.labelIndex |= Integer.MIN_VALUE;
        return ProcessingQueue.process(this.queue, this);
    }

    public PruningContinuation(ProcessingQueue processingQueue, Continuation2 continuation2) {
        super(continuation2);
        this.queue = processingQueue;
    }
}
