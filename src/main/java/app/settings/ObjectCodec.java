package app.settings;

/**
 * Converts between Java objects and JSON for a generator.
 */
public abstract class ObjectCodec {
}
