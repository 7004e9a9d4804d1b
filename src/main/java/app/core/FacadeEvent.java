/*
 * Carries one message's name, body and type, fixed at construction. The fields are final and are
 * only read back through the getters.
 */
package app.core;

/**
 * The message the facade builds for each sendEvent call.
 */
public class FacadeEvent implements BridgeMessage {
    private final String name;
    private final Object body;
    private final String type;

    /**
     * Body and type may be null.
     */
    public FacadeEvent(String name, Object body, String type) {
        this.name = name;
        this.body = body;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getBody() {
        return body;
    }

    @Override
    public String getType() {
        return type;
    }
}
