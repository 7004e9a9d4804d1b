/*
 * Passes on events that have a non-null origin other than "crash" and a name EventUtils accepts,
 * bundling the name, timestamp and original params and sending them to the connector listener with
 * message code 3.
 */
package analytics.bridge;

import android.os.Bundle;

import measurement.EventSource;

final class ParamsEventListener implements EventSource.EventListener {
    private final EventLogForwarder forwarder;
    public ParamsEventListener(EventLogForwarder forwarder) {
        this.forwarder = forwarder;
    }

    @Override
    public final void onEvent(String origin, String name, Bundle params, long timestamp) {
        if (origin != null && !origin.equals("crash") && EventUtils.isValidEventName(name)) {
            Bundle messageBundle = new Bundle();
            messageBundle.putString("name", name);
            messageBundle.putLong("timestampInMillis", timestamp);
            messageBundle.putBundle("params", params);
            forwarder.messenger.onMessageTriggered(3, messageBundle);
        }
    }

}
