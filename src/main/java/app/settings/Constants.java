/*
 * Holds one public static String field, EMPTY, set to an empty string.
 */
package app.settings;

public class Constants {
    public static String EMPTY = "";
}
