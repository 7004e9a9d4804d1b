package results;

import tasks.TaskSource;

/** Told the outcome of a task: its result, or the error it failed with. */
public interface ResultCallback {
    /** result is null when error is set. */
    void onComplete(TaskSource source, Object result, Exception error);
}
