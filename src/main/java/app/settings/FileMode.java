package app.settings;

/**
 * Modes of RandomAccessFile, by the string it takes.
 */
public enum FileMode {
    READ("r");

    private final String value;

    FileMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
