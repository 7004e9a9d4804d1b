package com.newrelic.agent.android.instrumentation;

import org.json.JSONObject;

/*
 * Stand-in for New Relic's JSONObject instrumentation class (not served from a registry here):
 * passes straight through to the call it wraps.
 */
public final class JSONObjectInstrumentation {
    private JSONObjectInstrumentation() {
    }

    /** Same as {@code object.toString()}. */
    public static String toString(JSONObject object) {
        return object.toString();
    }
}
