/*
 * Runs a wrapped task after setting the Android priority of whichever thread executes it.
 */
package app.thread;

import android.os.Process;

final class PriorityRunnable implements Runnable {

    private final int priority;
    private final Runnable target;

    public PriorityRunnable(final Runnable target, final int priority) {
        this.target = target;
        this.priority = priority;
    }

    @Override
    public final void run() {
        Process.setThreadPriority(priority);
        target.run();
    }

}
