package heartbeat;

import android.content.Context;

import components.DependencyContainer;
import components.InstanceFactory;

final class HeartBeatComponentFactory implements InstanceFactory {
    /**
     * Holds no state, so one shared instance serves every container.
     */
    private static final HeartBeatComponentFactory instance = new HeartBeatComponentFactory();

    public static InstanceFactory getComponent() {
        return instance;
    }

    @Override
    public Object create(DependencyContainer instance) {
        // Context must be present in the container. HeartBeatInfoImpl declares it as a required
        // dependency.
        return new HeartBeatInfoImpl(instance.get(Context.class));
    }

    private HeartBeatComponentFactory() {
    }
}
