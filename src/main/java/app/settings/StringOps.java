package app.settings;

/**
 * String helpers.
 */
public class StringOps {

    /**
     * str written n times; a negative n throws IllegalArgumentException.
     */
    public static String repeatText(String str, int n) {
        if (n < 0) {
            throw new IllegalArgumentException("Count 'n' must be non-negative, but was " + n + ".");
        }
        StringBuilder builder = new StringBuilder(str.length() * n);
        for (int i = 0; i < n; i++) {
            builder.append(str);
        }
        return builder.toString();
    }
}
