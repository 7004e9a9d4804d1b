/*
 * Forwards an event only when its name is in the owning EventForwarder's allowed set, sending the
 * mapped name under "events" to the connector listener with message code 2.
 */
package analytics.bridge;

import android.os.Bundle;

import measurement.EventSource;

final class FilteredEventListener implements EventSource.EventListener {
    private final EventForwarder forwarder;
    public FilteredEventListener(EventForwarder forwarder) {
        this.forwarder = forwarder;
    }

    @Override
    public final void onEvent(String origin, String name, Bundle params, long timestamp) {
        if (!forwarder.allowedEvents.contains(name)) {
        } else {
            Bundle messageBundle = new Bundle();
            messageBundle.putString("events", EventUtils.mapEventName(name));
            forwarder.messenger.onMessageTriggered(2, messageBundle);
        }
    }

}
