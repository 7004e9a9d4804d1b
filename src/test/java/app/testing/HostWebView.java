package app.testing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/**
 * The host's part of WebView.postUrl, which Robolectric's WebView leaves out: the page the form
 * POST opens is entered as loaded (getLastLoadedUrl, history), and the form body is kept for the
 * test to read; and, in FileChooser, the WebView provider's reading of a file picker's result.
 * Use with @Config(shadows = {HostWebView.class, HostWebView.FileChooser.class}).
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    private byte[] postData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        this.postData = postData;
        loadUrl(url);
    }

    /** The body of the last form POST, as text. */
    public String getLastPostData() {
        return postData == null ? null : new String(postData, StandardCharsets.UTF_8);
    }

    /** FileChooserParams.parseResult as the provider does it: the picked file of a successful pick, else null. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }
}
