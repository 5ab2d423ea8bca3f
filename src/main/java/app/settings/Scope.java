package app.settings;

/**
 * Ends when closed; close throws nothing, so try-with-resources needs no catch.
 */
public interface Scope extends AutoCloseable {

    @Override
    void close();
}
