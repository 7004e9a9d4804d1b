/*
 * Keeps one ModelFacade per key in a static registry, creating it on the first getInstance for
 * that key, and each facade holds its models by model name. Map access is synchronized, while the
 * onRegister and onRemove callbacks run after the lock is released.
 */
package app.model;

import app.core.ModelObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The models of one facade, by name.
 */
public class ModelFacade {
    private static final Map<String, ModelFacade> instances = new HashMap<>();
    private final String key;
    private final Map<String, ModelObject> models = new HashMap<>();

    private ModelFacade(String key) {
        this.key = key;
    }

    public static synchronized ModelFacade getInstance(String key) {
        ModelFacade facade = instances.get(key);
        if (facade == null) {
            facade = new ModelFacade(key);
            instances.put(key, facade);
        }
        return facade;
    }

    public static synchronized void removeInstance(String key) {
        instances.remove(key);
    }

    public synchronized boolean has(String name) {
        return models.containsKey(name);
    }

    /**
     * A model with the same name replaces the earlier one, and the earlier one's onRemove is not
     * called.
     */
    public void put(ModelObject model) {
        synchronized (this) {
            model.setFacadeName(key);
            models.put(model.getModelName(), model);
        }
        model.onRegister();
    }

    public synchronized ModelObject getStrict(String name) {
        return models.get(name);
    }

    /** Removes the named model and returns it. */
    public ModelObject get(String name) {
        ModelObject model;
        synchronized (this) {
            model = models.remove(name);
        }
        // Null when nothing was registered under that name, and then no callback runs.
        if (model != null) {
            model.onRemove();
        }
        return model;
    }
}
