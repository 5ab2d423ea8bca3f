package app.settings;

/**
 * Text that a generator can write as it is.
 */
public interface SerializableString {

    String getValue();
}
