/*
 * Static logging hook; log has an empty body, so calls to it have no effect.
 */
package app.settings;

public class DebugLog {

    public static final void log(String message) {
    }
}
