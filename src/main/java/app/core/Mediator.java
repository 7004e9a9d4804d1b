package app.core;

/**
 * A view's mediator: registered with the facade under its name, it hears the messages named in
 * its interest list.
 */
public interface Mediator extends FacadeInterface {
    String getMediatorName();

    String[] getMessageNames();

    void handleMessage(BridgeMessage message);

    void onRegister();

    void onRemove();

    void initialize();

    void refresh();

    void release();

    void start();

    Object getContext();
}
