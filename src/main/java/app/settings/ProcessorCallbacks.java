package app.settings;

/**
 * Callbacks of the analytics processors.
 */
public interface ProcessorCallbacks {
}
