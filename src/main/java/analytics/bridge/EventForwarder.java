package analytics.bridge;

import analytics.EventConnector;

import java.util.HashSet;
import java.util.Set;

import measurement.EventSource;

/**
 * Event forwarder
 */
public final class EventForwarder {
    EventConnector.MessageListener messenger;

    private EventSource analytics;

    private FilteredEventListener listener;
    /**
     * Event names that FilteredEventListener forwards. It starts empty, so nothing is forwarded
     * until names are added.
     */
    Set<String> allowedEvents;

    public EventForwarder(EventSource Analytics, EventConnector.MessageListener messenger) {
        this.messenger = messenger;
        analytics = Analytics;
        listener = new FilteredEventListener(this);
        analytics.addEventListener(listener);
        allowedEvents = new HashSet();
    }

}
