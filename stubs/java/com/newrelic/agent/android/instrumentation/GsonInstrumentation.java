package com.newrelic.agent.android.instrumentation;

import com.google.gson.Gson;

/*
 * Stand-in for New Relic's Gson instrumentation class (not served from a registry here): passes
 * straight through to com.google.gson.Gson.fromJson.
 */
public final class GsonInstrumentation {
    private GsonInstrumentation() {
    }

    /** Same as {@code gson.fromJson(json, classOfT)}. */
    public static <T> T fromJson(Gson gson, String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
