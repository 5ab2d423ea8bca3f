package app.settings;

/**
 * Log of the analytics wrappers.
 */
final class Log {

    private Log() {
    }

    static void error(String tag, Throwable throwable) {
        android.util.Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }
}
