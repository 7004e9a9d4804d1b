/*
 * Subscribes a FilteredEventListener to the given EventSource on construction and holds the state
 * that listener reads: the connector listener to notify and the set of event names to pass on.
 */
package analytics.bridge;

import com.google.firebase.analytics.connector.AnalyticsConnector;

import java.util.HashSet;
import java.util.Set;

import measurement.EventSource;

/**
 * Event forwarder
 */
public final class EventForwarder {
    AnalyticsConnector.AnalyticsConnectorListener messenger;

    private EventSource analytics;

    private FilteredEventListener listener;
    /**
     * Package-visible so FilteredEventListener can check names against it; it starts empty.
     */
    Set<String> allowedEvents;

    public EventForwarder(EventSource Analytics, AnalyticsConnector.AnalyticsConnectorListener messenger) {
        this.messenger = messenger;
        analytics = Analytics;
        listener = new FilteredEventListener(this);
        analytics.addEventListener(listener);
        allowedEvents = new HashSet();
    }

}
