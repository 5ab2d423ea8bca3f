package app.settings;

/**
 * Receives exceptions to report.
 */
public interface CrashReporter {

    void reportException(String message, Throwable exception);
}
