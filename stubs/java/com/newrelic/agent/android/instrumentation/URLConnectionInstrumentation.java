package com.newrelic.agent.android.instrumentation;

import java.net.URLConnection;

/*
 * Stand-in for New Relic's URLConnection instrumentation class (not served from a registry here):
 * hands back the connection it is given, unchanged.
 */
public final class URLConnectionInstrumentation {
    private URLConnectionInstrumentation() {
    }

    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
