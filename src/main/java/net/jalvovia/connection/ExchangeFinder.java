package net.jalvovia.connection;

import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/** Finds a connection for a call and opens the codec that carries its request and response. */
public interface ExchangeFinder {

    /** Finds a healthy connection (checked extensively when asked) and opens a codec on it. */
    ExchangeCodec newCodec(OkHttpClient client, Interceptor.Chain chain, boolean doExtensiveHealthChecks);

    /** The connection found by the last newCodec, or null before it. */
    Connection connection();
}
