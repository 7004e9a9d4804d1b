package com.newrelic.agent.android.instrumentation;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/*
 * Stand-in for New Relic's AsyncTask instrumentation class (not served from a registry here):
 * each method passes straight through to the AsyncTask call it wraps.
 */
public final class AsyncTaskInstrumentation {
    private AsyncTaskInstrumentation() {
    }

    /** Same as {@code task.execute(params)}. */
    @SafeVarargs
    public static <P, G, R> AsyncTask<P, G, R> execute(AsyncTask<P, G, R> task, P... params) {
        return task.execute(params);
    }

    /** Same as {@code task.executeOnExecutor(executor, params)}. */
    @SafeVarargs
    public static <P, G, R> AsyncTask<P, G, R> executeOnExecutor(AsyncTask<P, G, R> task, Executor executor,
            P... params) {
        return task.executeOnExecutor(executor, params);
    }
}
