package webview;

/** Callbacks a WebViewController makes to the reader that opened it. */
public interface WebViewCallbacks {

    /** The controller's page was closed; the reader drops its reference to the controller. */
    void clearWebViewController();

    /** Base URL of the local media server that serves the reader's web pages. */
    String getLocalhostPath();

    /** Shows or hides the reader's tool bars while the page is up. */
    void setMenuVisible(Boolean visible);
}
