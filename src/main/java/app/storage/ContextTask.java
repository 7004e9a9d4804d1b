/*
 * Base class for AsyncTask subclasses that need a Context, which callers attach through setContext
 * before running the task. It also carries a New Relic Trace, which that agent's instrumentation
 * sets through _nr_setTrace.
 */
package app.storage;

import android.content.Context;
import android.os.AsyncTask;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@SuppressWarnings("ALL")
@Instrumented
public abstract class ContextTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements TraceFieldInterface {
    public Context context;

    public Trace trace;
    @Override
    public void _nr_setTrace(Trace trace) {
        try {
            this.trace = trace;
        } catch (Exception e) {

        }
    }

    /**
     * Returns this, so the call can chain, e.g. task.setContext(ctx).execute().
     */
    public ContextTask<Params, Progress, Result> setContext(Context context){
        this.context = context;
        return this;
    }


}
