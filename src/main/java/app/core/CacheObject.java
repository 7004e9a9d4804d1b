package app.core;

/**
 * A handler (command) registered with the facade under a message name; it runs for each message
 * of that name.
 */
public interface CacheObject extends FacadeInterface {
    void handleMessage(BridgeMessage message);
}
