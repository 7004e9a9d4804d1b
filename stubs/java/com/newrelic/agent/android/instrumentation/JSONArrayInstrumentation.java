package com.newrelic.agent.android.instrumentation;

import org.json.JSONArray;

/*
 * Stand-in for New Relic's JSONArray instrumentation class (not served from a registry here):
 * passes straight through to the call it wraps.
 */
public final class JSONArrayInstrumentation {
    private JSONArrayInstrumentation() {
    }

    /** Same as {@code array.toString()}. */
    public static String toString(JSONArray array) {
        return array.toString();
    }
}
