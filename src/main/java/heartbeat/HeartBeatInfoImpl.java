/*
 * Decides which heartbeats are due by asking HeartBeatStorage about the given key and the global
 * key at one shared timestamp, and is exposed to the component framework through getComponent.
 */
package heartbeat;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

/**
 * {@link HeartBeatInfo} implementation
 */
public class HeartBeatInfoImpl implements HeartBeatInfo {
    private HeartBeatStorage storage;

    HeartBeatInfoImpl(Context context) {
        storage = HeartBeatStorage.getInstance(context);
    }

    public static Component<HeartBeatInfo> getComponent() {
        return Component.builder(HeartBeatInfo.class).add(Dependency.required(Context.class)).factory(HeartBeatComponentFactory.getComponent()).build();
    }

    @Override
    public HeartBeatResult checkHeartBeat(String info) {
        long timeMillis = System.currentTimeMillis();
        // Both checks run before branching because each due check also stores the new time; a key
        // last seen 25 hours ago with a global entry seen 1 hour ago yields SDK and updates only
        // the key's entry.
        boolean thisHeartBeatDue = this.storage.isHeartBeatDue(info, timeMillis);
        boolean globalHeartBeatDue = this.storage.isGlobalHeartBeatDue(timeMillis);
        if (thisHeartBeatDue && globalHeartBeatDue) {
            return HeartBeatResult.COMBINED;
        } else if (globalHeartBeatDue) {
            return HeartBeatResult.GLOBAL;
        } else {
            if (thisHeartBeatDue) {
                return HeartBeatResult.SDK;
            }
            return HeartBeatResult.NONE;
        }
    }
}
