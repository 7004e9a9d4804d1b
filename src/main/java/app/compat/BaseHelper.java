package app.compat;

/** Base of the static compatibility helpers. */
public abstract class BaseHelper {
}
