package app.checks;

/**
 * Static helpers that check preconditions.
 */
public final class Preconditions {

    /**
     * Check a condition, throwing an IllegalArgumentException if it is false.
     * @param expression to check
     * @param errorMessage message of the exception
     */
    public static void checkArgument(final boolean expression, final Object errorMessage) {
        if (!expression) {
            // String.valueOf turns a null message into the text "null" rather than failing.
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /**
     * Check a parameter is not null.
     * @return param if not null
     */
    public static <T> T checkNotNull(final T param) {
        // Returns the argument so the check can sit inside an assignment.
        if (param == null) {
            throw new NullPointerException();
        }
        return param;
    }

}
