/*
 * Keeps one handler registry per facade key and runs the handler registered for a message's name.
 * getInstance creates a registry on first use of a key and returns that same one afterwards.
 * Handlers are stored by name, and put tells each handler the key.
 */
package app.cache;

import app.core.BridgeMessage;
import app.core.CacheObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The handlers of one facade, each cached under the message name it runs for.
 */
public class CacheFacade {
    private static final Map<String, CacheFacade> instances = new HashMap<>();
    private final String key;
    private final Map<String, CacheObject> handlers = new HashMap<>();

    private CacheFacade(String key) {
        this.key = key;
    }

    public static synchronized CacheFacade getInstance(String key) {
        CacheFacade facade = instances.get(key);
        if (facade == null) {
            facade = new CacheFacade(key);
            instances.put(key, facade);
        }
        return facade;
    }

    /**
     * An existing reference keeps working, and the next getInstance for this key gets a new, empty
     * registry.
     */
    public static synchronized void removeInstance(String key) {
        instances.remove(key);
    }

    public synchronized boolean has(String name) {
        return handlers.containsKey(name);
    }

    /**
     * A second put under the same name replaces the first handler.
     */
    public synchronized void put(String name, CacheObject handler) {
        handler.setFacadeName(key);
        handlers.put(name, handler);
    }

    public synchronized void remove(String name) {
        handlers.remove(name);
    }

    /** Runs the handler cached under the message's name, if any. */
    public void execute(BridgeMessage message) {
        CacheObject handler;
        synchronized (this) {
            handler = handlers.get(message.getName());
        }
        if (handler != null) {
            // Runs outside the lock, so other threads can use the registry while a long handler
            // runs.
            handler.handleMessage(message);
        }
    }
}
