package app.settings;

/**
 * What a finished span reports back.
 */
public interface Callback {
}
