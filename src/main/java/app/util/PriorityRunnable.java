/*
 * Runs a wrapped task after setting the current thread's priority.
 */
package app.util;

import android.os.Process;

public final class PriorityRunnable implements Runnable {
    public final int priority;
    public final Runnable task;

    public PriorityRunnable(Runnable runnable, int i) {
        this.priority = i;
        this.task = runnable;
    }

    @Override
    public final void run() {
        // The priority applies to whichever thread runs this, and it is not restored afterwards.
        Process.setThreadPriority(this.priority);
        this.task.run();
    }
}
