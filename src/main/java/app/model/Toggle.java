/*
 * Wraps one final boolean flag, fixed when constructed.
 */
package app.model;

public class Toggle {
    public final boolean enabled;

    public Toggle(boolean enabled) {
        this.enabled = enabled;
    }
}
