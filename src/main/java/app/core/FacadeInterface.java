package app.core;

/**
 * What the facade and each part registered with it is told: the name of the facade it belongs to.
 */
public interface FacadeInterface {
    void setFacadeName(String name);
}
