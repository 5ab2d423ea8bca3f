package app.settings;

/**
 * Constants of the default indented output.
 */
public final class DefaultPrettyPrinter {

    /**
     * Root-level values are separated by one space.
     */
    public static final SerializableString DEFAULT_ROOT_VALUE_SEPARATOR = new SerializedString(" ");

    private DefaultPrettyPrinter() {
    }
}
