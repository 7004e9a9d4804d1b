package app.core;

import app.events.Facade;

/**
 * Base of the view mediators. The view component is attached (onAttach) when the mediator is
 * built; onRegister runs when the facade registers it and onRemove when the facade removes it.
 */
public class ViewMediator implements Mediator {
    private final String name;
    protected Object viewComponent;
    protected String facadeName;
    protected String viewName;
    protected String mediatorName;
    protected String url;
    protected String baseUrl;
    protected String sessionKey;

    public ViewMediator(String mediatorName, Object viewComponent) {
        this.name = mediatorName;
        onAttach(mediatorName, viewComponent);
    }

    public void onAttach(String mediatorName, Object viewComponent) {
        this.viewComponent = viewComponent;
    }

    @Override
    public String getMediatorName() {
        return name;
    }

    @Override
    public void setFacadeName(String facadeName) {
        this.facadeName = facadeName;
    }

    @Override
    public String[] getMessageNames() {
        return new String[0];
    }

    @Override
    public void handleMessage(BridgeMessage message) {
    }

    @Override
    public void onRegister() {
    }

    @Override
    public void onRemove() {
    }

    /** Runs the register hook again for a mediator that is reused. */
    @Override
    public void initialize() {
        onRegister();
    }

    /** Reloads a reused mediator as its registration did. */
    @Override
    public void refresh() {
        onRegister();
    }

    @Override
    public void release() {
    }

    @Override
    public void start() {
    }

    @Override
    public Object getContext() {
        return viewComponent;
    }

    public void validateLogin() {
    }

    public void onActivityStopped(android.app.Activity activity) {
    }

    public Facade getFacade() {
        return ServiceLocator.getInstance();
    }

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
