package com.newrelic.agent.android.instrumentation;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/*
 * Stand-in for New Relic's Apache HttpClient instrumentation class (not served from a registry
 * here): passes straight through to HttpClient.execute (org.apache.httpcomponents:httpclient).
 */
public final class ApacheInstrumentation {
    private ApacheInstrumentation() {
    }

    /** Same as {@code client.execute(request)}. */
    public static HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException {
        return client.execute(request);
    }
}
