package handlers;

/** Maps one value to another. */
public interface ResultFunction {
    Object apply(Object data);
}
