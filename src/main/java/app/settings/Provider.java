package app.settings;

/**
 * A source of values of type T.
 */
public interface Provider<T> {
}
