package measurement;

import android.os.Bundle;

/** A source of logged analytics events that hands each event to the listeners added to it. */
public interface EventSource {

    void addEventListener(EventListener listener);

    /** Receives one logged event: where it came from, its name, its parameters and when it was logged. */
    interface EventListener {
        void onEvent(String origin, String name, Bundle params, long timestamp);
    }
}
