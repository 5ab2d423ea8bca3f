package app.settings;

/**
 * Decides what an error does: returning carries on, throwing gives up.
 */
public interface ErrorHandler {

    void onError(Throwable t) throws Throwable;
}
