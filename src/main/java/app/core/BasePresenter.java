/*
 * Gives models a name, stores the facade name set at registration, and sends messages through the
 * ServiceLocator facade. Each constructor runs the initialize hooks once.
 */
package app.core;

import app.events.Facade;

/**
 * Base of the models (proxies) registered with the facade under their name.
 */
public class BasePresenter implements ModelObject {
    private String name;
    protected String facadeName;
    protected String proxyName;
    protected String sessionId;
    protected String sessionKey;
    protected String bookId;
    protected String title;

    public BasePresenter() {
        this("BasePresenter");
    }

    /**
     * initialize runs from the constructor, so an override runs before the subclass's own field
     * initializers. A field it sets that also has an initializer is overwritten after it returns.
     */
    public BasePresenter(String name) {
        this.name = name;
        initialize(name);
    }

    public BasePresenter(String name, Object data) {
        this.name = name;
        onInitialize(name, data);
    }

    /** Runs once, when the model is built. */
    protected void initialize(String name) {
    }

    /** Runs once, when the model is built with data. */
    protected void onInitialize(String name, Object data) {
        // By default the data is ignored and only initialize(name) runs; override this method to
        // use the data.
        initialize(name);
    }

    @Override
    public String getModelName() {
        return name;
    }

    @Override
    public void setFacadeName(String facadeName) {
        this.facadeName = facadeName;
    }

    @Override
    public void onRegister() {
    }

    @Override
    public void onRemove() {
    }

    /**
     * Always returns the ServiceLocator singleton, whatever facadeName holds.
     */
    public Facade getFacade() {
        return ServiceLocator.getInstance();
    }

    /**
     * Body and type are sent as null.
     */
    public void sendNotification(String name) {
        sendNotification(name, null, null);
    }

    public void sendNotification(String name, Object body) {
        sendNotification(name, body, null);
    }

    public void sendNotification(String name, Object body, String type) {
        getFacade().sendEvent(name, body, type);
    }
}
