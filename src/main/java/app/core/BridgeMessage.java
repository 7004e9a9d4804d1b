package app.core;

/**
 * A message sent through the facade: its name, an optional body and an optional type.
 */
public interface BridgeMessage {
    String getName();

    Object getBody();

    String getType();
}
