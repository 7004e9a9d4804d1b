package app.core;

/**
 * A model (proxy) registered with the facade under its name.
 */
public interface ModelObject extends FacadeInterface {
    String getModelName();

    void onRegister();

    void onRemove();
}
