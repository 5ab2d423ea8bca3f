package app.settings;

/**
 * A callback about a value of type T.
 */
public interface GenericCallback<T> {
}
