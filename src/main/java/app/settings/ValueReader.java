package app.settings;

/**
 * Names the value a request failed on.
 */
public interface ValueReader {
}
