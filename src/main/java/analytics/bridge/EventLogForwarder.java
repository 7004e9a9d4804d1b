/*
 * Registers a ParamsEventListener on the given EventSource at construction; the listener reports
 * accepted events through the package-visible messenger held here.
 */
package analytics.bridge;

import com.google.firebase.analytics.connector.AnalyticsConnector;

import measurement.EventSource;

public final class EventLogForwarder {
    AnalyticsConnector.AnalyticsConnectorListener messenger;
    private EventSource analytics;
    private ParamsEventListener listener;

    public EventLogForwarder(EventSource Analytics, AnalyticsConnector.AnalyticsConnectorListener messenger) {
        this.messenger = messenger;
        analytics = Analytics;
        listener = new ParamsEventListener(this);
        analytics.addEventListener(listener);
    }
}
