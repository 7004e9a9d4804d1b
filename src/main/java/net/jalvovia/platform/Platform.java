package net.jalvovia.platform;

import javax.net.ssl.SSLSocket;

import okhttp3.ConnectionSpec;

/** Platform-specific TLS set-up. */
public class Platform {
    public static final Platform PLATFORM = new Platform();

    /**
     * Enables on the socket the spec's TLS versions and cipher suites that the socket supports,
     * adding the fallback signalling suite on a fallback attempt (OkHttp's own ConnectionSpec.apply).
     */
    public void configureTls(ConnectionSpec spec, SSLSocket socket, boolean isFallback) {
        spec.apply$okhttp(socket, isFallback);
    }
}
