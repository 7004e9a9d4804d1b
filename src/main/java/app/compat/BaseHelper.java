/** Base of the static compatibility helpers. */
package app.compat;

public abstract class BaseHelper {
}
