package analytics.bridge;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Event-name rules of the analytics bridge: which names may be forwarded and their public form. */
final class EventUtils {
    /** Internal event names and, at the same index, the public names they are reported under. */
    private static final String[] INTERNAL_NAMES = {"_aa", "_ac", "_xa", "_aq", "_ar", "_xu", "_ab", "_cd", "_ae", "_ui",
            "_ug", "_au", "_cmp", "_err", "_f", "_v", "_iap", "_nd", "_nf", "_no", "_nr", "_ou", "_s", "_e", "_ai", "_vs", "_ep"};
    private static final String[] PUBLIC_NAMES = {"ad_activeview", "ad_click", "ad_exposure", "ad_query", "ad_reward",
            "adunit_exposure", "app_background", "app_clear_data", "app_exception", "app_remove", "app_upgrade", "app_update",
            "ga_campaign", "error", "first_open", "first_visit", "in_app_purchase", "notification_dismiss",
            "notification_foreground", "notification_open", "notification_receive", "os_update", "session_start",
            "user_engagement", "ad_impression", "screen_view", "ga_extra_parameter"};
    /** Events the measurement side logs for itself; they are never passed on. */
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("_in", "_xa", "_xu", "_aq", "_aa", "_ai",
            "_ac", "campaign_details", "_ug", "_iapx", "_exp_set", "_exp_clear", "_exp_activate", "_exp_timeout", "_exp_expire"));

    private EventUtils() {
    }

    /** The public name of an internal event name; any other name is returned as it is. */
    static String mapEventName(String name) {
        for (int i = 0; i < INTERNAL_NAMES.length; i++) {
            if (INTERNAL_NAMES[i].equals(name)) {
                return PUBLIC_NAMES[i];
            }
        }
        return name;
    }

    /** True for a non-empty name that is not one of the reserved internal events. */
    static boolean isValidEventName(String name) {
        return name != null && !name.isEmpty() && !RESERVED.contains(name);
    }
}
