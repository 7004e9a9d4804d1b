/*
 * Keeps, per facade key, the registered mediators by name and, for each message name, the
 * mediators that listen to it. register fills both maps and then calls onRegister. get removes a
 * mediator from both and calls onRemove. dispatch delivers a message to its listeners in
 * registration order, then hands it to the CacheFacade with the same key.
 */
package app.event;

import app.cache.CacheFacade;
import app.core.BridgeMessage;
import app.core.Mediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The mediators of one facade, by name, and the message names each of them listens to. A message
 * reaches every mediator that lists its name, then the handler cached under that name.
 */
public class EventFacade {
    private static final Map<String, EventFacade> instances = new HashMap<>();
    private final String key;
    private final Map<String, Mediator> mediators = new HashMap<>();
    private final Map<String, List<Mediator>> listeners = new HashMap<>();

    private EventFacade(String key) {
        this.key = key;
    }

    public static synchronized EventFacade getInstance(String key) {
        EventFacade facade = instances.get(key);
        if (facade == null) {
            facade = new EventFacade(key);
            instances.put(key, facade);
        }
        return facade;
    }

    public static synchronized void removeInstance(String key) {
        instances.remove(key);
    }

    public synchronized boolean has(String name) {
        return mediators.containsKey(name);
    }

    public void register(Mediator mediator) {
        synchronized (this) {
            // A name that is already registered is ignored: the first mediator stays and
            // onRegister is not called again.
            if (mediators.containsKey(mediator.getMediatorName())) {
                return;
            }
            mediator.setFacadeName(key);
            mediators.put(mediator.getMediatorName(), mediator);
            // The interest list is read once here, so names the mediator lists later are not
            // picked up.
            for (String name : mediator.getMessageNames()) {
                List<Mediator> list = listeners.get(name);
                if (list == null) {
                    list = new ArrayList<>();
                    listeners.put(name, list);
                }
                list.add(mediator);
            }
        }
        // Called outside the lock, so onRegister may register other mediators or send messages.
        mediator.onRegister();
    }

    public Mediator getStrict(String name) {
        synchronized (this) {
            // Looks up the mediator without removing it, unlike get.
            return mediators.get(name);
        }
    }

    /** Removes the named mediator: it hears nothing more. */
    public Mediator get(String name) {
        Mediator mediator;
        synchronized (this) {
            mediator = mediators.remove(name);
            if (mediator == null) {
                return null;
            }
            for (List<Mediator> list : listeners.values()) {
                list.remove(mediator);
            }
        }
        mediator.onRemove();
        return mediator;
    }

    public void dispatch(BridgeMessage message) {
        List<Mediator> targets;
        synchronized (this) {
            List<Mediator> list = listeners.get(message.getName());
            // The list is copied under the lock, so handlers may register or remove mediators
            // during delivery without changing this pass. Example: if A and B list "X" and a
            // handler is cached under "X", sending "X" reaches A, then B, then the handler.
            targets = list == null ? new ArrayList<Mediator>() : new ArrayList<>(list);
        }
        for (Mediator mediator : targets) {
            mediator.handleMessage(message);
        }
        // Runs even when no mediator listens to the message.
        CacheFacade.getInstance(key).execute(message);
    }
}
