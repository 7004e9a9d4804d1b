package com.newrelic.agent.android.api.v2;

import com.newrelic.agent.android.tracing.Trace;

/*
 * Stand-in for New Relic's TraceFieldInterface (New Relic's agent is not served from a registry
 * here): the one callback the app's tasks implement to be handed a trace. Nothing calls it here.
 */
public interface TraceFieldInterface {
    void _nr_setTrace(Trace trace);
}
