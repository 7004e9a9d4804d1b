package app.reader;

/** Answers the JS bridge of a web view (JsBridge) about connection state and tracking. */
public interface ReaderDataProvider {

    /** True when the device is online. */
    Boolean getConnectionStatus();

    /** Tracking context (JSON text) that the page attaches to its events. */
    String getTrackingInfo();

    /** Records one tracking event sent by the page (JSON text). */
    void trackEvent(String data);
}
