/*
 * Process-wide store of the last heartbeat time per key in the "FirebaseAppHeartBeat" shared
 * preferences; a key is due when it was never recorded or at least 24 hours have passed, and a due
 * check stores the current time.
 */
package heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

class HeartBeatStorage {
    private static HeartBeatStorage instance;
    private final SharedPreferences preferences;

    private HeartBeatStorage(Context context) {
        this.preferences = context.getSharedPreferences("FirebaseAppHeartBeat", 0);
    }

    static synchronized HeartBeatStorage getInstance(Context context) {
        HeartBeatStorage heartBeatStorage;
        synchronized (HeartBeatStorage.class) {
            if (instance == null) {
                instance = new HeartBeatStorage(context);
            }
            heartBeatStorage = instance;
        }
        return heartBeatStorage;
    }

    synchronized boolean isGlobalHeartBeatDue(long currentTimeMillis) {
        return isHeartBeatDue("fire-global", currentTimeMillis);
    }

    synchronized boolean isHeartBeatDue(String sdkName, long currentTimeMillis) {
        if (this.preferences.contains(sdkName)) {
            // 86400000 ms is 24 hours; with a stored 1000 and a current 86401000 the difference is
            // exactly 86400000, so the key is due and overwritten.
            if (currentTimeMillis - this.preferences.getLong(sdkName, -1) >= 86400000) {
                this.preferences.edit().putLong(sdkName, currentTimeMillis).apply();
                return true;
            }
            return false;
        }
        this.preferences.edit().putLong(sdkName, currentTimeMillis).apply();
        return true;
    }
}
