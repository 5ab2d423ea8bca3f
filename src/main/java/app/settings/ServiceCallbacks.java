package app.settings;

/**
 * Callbacks of the analytics service.
 */
public interface ServiceCallbacks {
}
