/*
 * Adapts a host object's node lookups and actions to the platform AccessibilityNodeProvider API.
 * The default constructor builds a FocusProviderBridge that calls back into this host for each
 * query and unwraps the compat nodes into platform nodes. Subclasses override the four lookup
 * methods. Their base forms return null or false, so a host that is not extended reports no nodes,
 * no focus and no handled actions. The second constructor stores any given object instead, and
 * getProvider returns whichever object was stored.
 */
package app.accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.ArrayList;
import java.util.List;

public class AccessibilityNodeHost {
    /**
     * Typed as Object so either constructor's value fits; callers must cast it to use it as a
     * provider.
     */
    private final Object provider;

    static class ProviderBridge extends AccessibilityNodeProvider {
        final AccessibilityNodeHost host;

        ProviderBridge(AccessibilityNodeHost host) {
            this.host = host;
        }

        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualDescendantId) {
            AccessibilityNodeInfoCompat node = this.host.getNodeById(virtualDescendantId);
            if (node == null) {
                return null;
            }
            return node.unwrap();
        }

        @Override
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String query, int virtualDescendantId) {
            List<AccessibilityNodeInfoCompat> nodes = this.host.findNodesByText(query, virtualDescendantId);
            // A null from the host is passed through as null rather than an empty list, so the
            // caller can tell "no answer" apart from "no matches".
            if (nodes == null) {
                return null;
            }
            List<AccessibilityNodeInfo> result = new ArrayList<>();
            int size = nodes.size();
            for (int index = 0; index < size; index++) {
                result.add(nodes.get(index).unwrap());
            }
            return result;
        }

        @Override
        public boolean performAction(int virtualDescendantId, int action, Bundle arguments) {
            return this.host.performAction(virtualDescendantId, action, arguments);
        }
    }

    /**
     * Extends the base bridge with findFocus; it is the bridge the default constructor installs.
     */
    static class FocusProviderBridge extends ProviderBridge {
        FocusProviderBridge(AccessibilityNodeHost host) {
            super(host);
        }

        @Override
        public AccessibilityNodeInfo findFocus(int focusType) {
            AccessibilityNodeInfoCompat node = this.host.findFocusNode(focusType);
            if (node == null) {
                return null;
            }
            return node.unwrap();
        }
    }

    public AccessibilityNodeHost() {
        this.provider = new FocusProviderBridge(this);
    }

    public AccessibilityNodeHost(Object provider) {
        this.provider = provider;
    }

    public Object getProvider() {
        return this.provider;
    }

    /**
     * Base lookups return null or false; a subclass overrides these to expose its virtual nodes
     * and handle their actions.
     */
    public AccessibilityNodeInfoCompat getNodeById(int virtualViewId) {
        return null;
    }

    public List<AccessibilityNodeInfoCompat> findNodesByText(String searchedText, int virtualViewId) {
        return null;
    }

    public AccessibilityNodeInfoCompat findFocusNode(int focusType) {
        return null;
    }

    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return false;
    }
}
