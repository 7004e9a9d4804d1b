/*
 * Adapts an error listener to the task flow by passing each error, with the stored source and
 * callback, to ContextTask.reportFailure.
 */
package callbacks;

import results.ResultCallback;

import tasks.TaskSource;

import handlers.ErrorListener;

final class ErrorForwarder implements ErrorListener {
    private final ResultCallback callback;
    private final TaskSource source;

    /**
     * The factory returns the listener interface type and keeps the constructor private.
     */
    public static ErrorListener create(final TaskSource source, final ResultCallback callback) {
        return new ErrorForwarder(source, callback);
    }

    private ErrorForwarder(final TaskSource source, final ResultCallback callback) {
        this.source = source;
        this.callback = callback;
    }

    @Override
    public void onError(final Exception error) {
        ContextTask.reportFailure(this.source, this.callback, error);
    }
}
