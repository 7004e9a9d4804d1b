package app.core;

import app.events.Facade;

/**
 * Base of the handlers (commands) cached with the facade under a message name.
 */
public abstract class BaseEventHandler implements CacheObject {
    protected String facadeName;
    protected String name;
    protected String handlerName;
    protected String url;

    @Override
    public void setFacadeName(String facadeName) {
        this.facadeName = facadeName;
    }

    @Override
    public void handleMessage(BridgeMessage message) {
    }

    public Facade getFacade() {
        return ServiceLocator.getInstance();
    }

    public void sendNotification(String name, Object body, String type) {
        getFacade().sendEvent(name, body, type);
    }
}
