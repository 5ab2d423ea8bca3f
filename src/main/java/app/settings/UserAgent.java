/*
 * Returns one fixed user-agent string, the same on every call.
 */
package app.settings;

public final class UserAgent {
    public static String getUserAgent() {
        return "okhttp/3.12.12";
    }
}
