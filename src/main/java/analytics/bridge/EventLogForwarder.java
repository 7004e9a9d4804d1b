package analytics.bridge;

import analytics.EventConnector;

import measurement.EventSource;

/**
 * Forwards logged events with their parameters to the messenger as message type 3, through
 * ParamsEventListener.
 */
public final class EventLogForwarder {
    EventConnector.MessageListener messenger;
    private EventSource analytics;
    private ParamsEventListener listener;

    public EventLogForwarder(EventSource Analytics, EventConnector.MessageListener messenger) {
        this.messenger = messenger;
        analytics = Analytics;
        listener = new ParamsEventListener(this);
        analytics.addEventListener(listener);
    }
}
