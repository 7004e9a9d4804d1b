/*
 * Keeps one Facade per string key in a static map and routes cache, model and event work to
 * sub-facades fetched under that same key. Construction registers the instance and then obtains
 * the model, cache and event facades, in that order, and getInstance builds one on first request.
 * getEvent, getModel, registerEvent and event sending first check that their sub-facade exists,
 * while the other accessors call it directly. removeInstance clears the key from all four
 * registries.
 */
package app.events;

import app.cache.CacheFacade;
import app.core.BridgeMessage;
import app.core.CacheObject;
import app.core.FacadeEvent;
import app.core.FacadeInterface;
import app.core.Mediator;
import app.core.ModelObject;
import app.event.EventFacade;
import app.model.ModelFacade;

import java.util.HashMap;
import java.util.Map;

public class Facade implements FacadeInterface{

    protected CacheFacade cacheFacade = null;
    protected ModelFacade modelFacade = null;
    protected EventFacade eventFacade = null;
    protected static Map<String, Facade> instances = new HashMap<String, Facade>();
    protected String facadeName;

    protected Facade() {  }

    protected Facade(String s) {
        initialize(s);
    }

    protected void initialize(String s) {
        // A second construction for the same key throws. The instance is mapped before initFacades
        // runs, so an exception there leaves it registered under the key.
        if (instances.get(s) != null) {
            throw new RuntimeException(s + " Facade already constructed");
        } else {
            setFacadeName(s);
            instances.put(s, this);
            initFacades();
        }
    }

    protected void initModelFacade() {
        if (modelFacade != null)
            return;
        this.modelFacade = ModelFacade.getInstance(facadeName);
    }

    protected void initCacheFacade() {
        if (cacheFacade != null)
            return;
        this.cacheFacade = CacheFacade.getInstance(facadeName);
    }

    protected void initEventFacade() {
        if (eventFacade != null)
            return;
        this.eventFacade = EventFacade.getInstance(facadeName);
    }

    /**
     * Each init method keeps a sub-facade that is already set, so calling this again fetches only
     * the missing ones.
     */
    protected void initFacades() {
		initModelFacade();
		initCacheFacade();
		initEventFacade();
    }

	public static synchronized Facade getInstance(String key) {
		if (instances.get(key) == null) {
			// Any exception from construction is ignored, and the lookup below then returns
			// whatever is mapped under the key, possibly nothing.
			try {
				new Facade(key);
			} catch (Exception e) {
                //noop
			}
		}
		return instances.get(key);
	}

	@Override
    public void setFacadeName(String name) {
        this.facadeName = name;
    }

    public boolean hasCache(String s) {
        return cacheFacade.has(s);
    }

    public boolean hasEvent(String s) {
        return eventFacade.has(s);
    }

    public boolean hasModel(String s) {
        return modelFacade.has(s);
    }


    public void putCache(String s, CacheObject cacheobject) {
        cacheFacade.put(s, cacheobject);
    }

    public void registerEvent(Mediator mediator) {
		if (eventFacade != null)
			eventFacade.register(mediator);
    }

    public void putModel(ModelObject modelobject) {
        modelFacade.put(modelobject);
    }

    public void removeCache(String s) {
        cacheFacade.remove(s);
    }

    public Mediator getEvent(String s) {
		if (eventFacade != null) {
			return eventFacade.get(s);
		} else {
			return null;
		}
    }

    public ModelObject getModel(String s) {
		if (modelFacade != null) {
			return modelFacade.get(s);
		} else {
			return null;
		}
    }

    /**
     * The strict getters and the has, put and remove methods call their sub-facade without the
     * null check used by getEvent and getModel.
     */
    public Mediator getEventStrict(String s) {
        return eventFacade.getStrict(s);
    }

    public ModelObject getModelStrict(String s) {
        return modelFacade.getStrict(s);
    }

    public void sendEvent(String s) {
        sendEvent(s, null, null);
    }

    public void sendEvent(String s, Object obj) {
        sendEvent(s, obj, null);
    }

    /**
     * The shorter overloads pass null for the arguments they lack, and the event is dropped when
     * no event facade is set.
     */
    public void sendEvent(String s, Object obj, String s1) {
		dispatchEvent(new FacadeEvent(s, obj, s1));
    }

	private void dispatchEvent(BridgeMessage e) {
		if (eventFacade != null) {
			eventFacade.dispatch(e);
		}
	}

    public static synchronized void removeInstance(String s) {
        ModelFacade.removeInstance(s);
        EventFacade.removeInstance(s);
		CacheFacade.removeInstance(s);
        instances.remove(s);
    }
}
