package app.testing;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's TabHost: Robolectric's legacy ShadowTabHost adds each tab indicator to the TabHost
 * instead of its TabWidget and keeps tabs in a list of its own; this shadow overrides nothing, so
 * the framework's TabHost (and TabSpec) runs as on a device. Set for all tests in robolectric.properties.
 */
@Implements(TabHost.class)
public class HostTabHost extends ShadowViewGroup {

    /** The framework's TabSpec, in place of Robolectric's ShadowTabSpec. */
    @Implements(TabHost.TabSpec.class)
    public static class HostTabSpec {
    }
}
