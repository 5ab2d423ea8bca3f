package app.settings;

/**
 * A Provider built from a ProviderContext.
 */
public interface Provider2<T> extends Provider<T> {
}
