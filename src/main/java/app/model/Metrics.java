/*
 * Read-only access to a size and a Toggle; Snapshot implements it.
 */
package app.model;

public interface Metrics {
    Dimensions getDimensions();

    Toggle getToggle();
}
