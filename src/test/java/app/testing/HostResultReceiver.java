package app.testing;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * The host's ResultReceiver: Robolectric's legacy ShadowResultReceiver calls onReceiveResult on the
 * sender's thread even when the receiver was made with a Handler; this shadow overrides nothing, so
 * the framework's ResultReceiver posts the result to its Handler's thread as on a device.
 */
@Implements(ResultReceiver.class)
public class HostResultReceiver {
}
