package app.testing;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * The host's spinner selection: Robolectric's ShadowAbsSpinner calls the item-selected listener on every
 * setSelection, so a listener that selects again (as the link screen's do) never returns; this shadow
 * overrides nothing, so the framework reports a selection once, at layout, only when it changed.
 */
@Implements(AbsSpinner.class)
public class HostAbsSpinner extends ShadowAdapterView {
}
