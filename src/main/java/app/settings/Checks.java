package app.settings;

/**
 * Argument checks.
 */
public final class Checks {

    private Checks() {
    }

    /**
     * Returns reference, or throws NullPointerException with the message when it is null.
     */
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}
