/*
 * Stateless singleton ComponentFactory that builds a HeartBeatInfoImpl from the Context the
 * component container supplies; HeartBeatInfoImpl.getComponent registers it with Context as a
 * required dependency.
 */
package heartbeat;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class HeartBeatComponentFactory implements ComponentFactory<HeartBeatInfo> {
    private static final HeartBeatComponentFactory instance = new HeartBeatComponentFactory();

    public static ComponentFactory<HeartBeatInfo> getComponent() {
        return instance;
    }

    @Override
    public HeartBeatInfo create(ComponentContainer instance) {
        return new HeartBeatInfoImpl(instance.get(Context.class));
    }

    private HeartBeatComponentFactory() {
    }
}
