/*
 * Walks a list of connection specs to pick the first one an SSL socket supports, and remembers its
 * position so that a retry resumes with the next spec. configureSecureSocket applies the chosen
 * spec through the platform and records whether a later spec could also fit. connectionFailed then
 * uses that flag and the exception type to decide whether a fallback retry is worth making, and it
 * marks later attempts as fallbacks.
 */
package net.jalvovia;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.UnknownServiceException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

import net.jalvovia.platform.Platform;

import okhttp3.ConnectionSpec;

public final class ConnectionSpecSelector {

    private final List<ConnectionSpec> connectionSpecs;
    /**
     * Index of the first spec not yet tried; it only moves forward.
     */
    private int nextModeIndex = 0;
    private boolean isFallbackPossible;
    private boolean isFallback;

    public ConnectionSpecSelector(List<ConnectionSpec> connectionSpecs) {
        this.connectionSpecs = connectionSpecs;
    }

    private boolean isCompatible(SSLSocket socket) {
        for (int i = nextModeIndex; i < connectionSpecs.size(); i++) {
            if (connectionSpecs.get(i).isCompatible(socket)) {
                return true;
            }
        }
        return false;
    }

    public ConnectionSpec configureSecureSocket(SSLSocket socket) throws UnknownServiceException {
        ConnectionSpec instance = null;
        for (int nextConnectionSpecIndex = nextModeIndex, size = connectionSpecs.size(); nextConnectionSpecIndex < size; nextConnectionSpecIndex++) {
            ConnectionSpec connectionSpec = connectionSpecs.get(nextConnectionSpecIndex);
            if (connectionSpec.isCompatible(socket)) {
                instance = connectionSpec;
                // Example: with three specs where only index 1 fits, spec 1 is chosen and
                // nextModeIndex becomes 2, so the next call starts at index 2.
                nextModeIndex = nextConnectionSpecIndex + 1;
                break;
            }

        }
        // An empty list, or one where no remaining spec fits, throws with the fallback state, the
        // specs and the socket's enabled protocols.
        if (instance == null) {
            throw new UnknownServiceException("Unable to find acceptable protocols. isFallback=" + isFallback + ", modes=" + connectionSpecs + ", supported protocols=" + Arrays.toString(socket.getEnabledProtocols()));
        } else {
            // This runs after nextModeIndex has moved, so it asks only whether some spec after the
            // chosen one also fits this socket.
            isFallbackPossible = isCompatible(socket);
            Platform.PLATFORM.configureTls(instance, socket, isFallback);
            return instance;
        }
    }

    public boolean connectionFailed(IOException exception) {
        // Set even when no retry follows, so the next configureSecureSocket passes isFallback as
        // true to the platform.
        isFallback = true;
        if (isFallbackPossible) {
            if (exception instanceof ProtocolException) {
                return false;
            }
            if (exception instanceof InterruptedIOException) {
                return false;
            } else {
                boolean isHandshake = exception instanceof SSLHandshakeException;
                if (isHandshake && exception.getCause() instanceof CertificateException) {
                    return false;
                }
                if (exception instanceof SSLPeerUnverifiedException) {
                    return false;
                }
                // Handshake and SSL protocol exceptions are both SSLExceptions, so any
                // SSLException not ruled out above allows a retry; every other IO error does not.
                if (!isHandshake && !(exception instanceof SSLProtocolException) && !(exception instanceof SSLException)) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }
}
