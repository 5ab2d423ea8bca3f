package app.settings;

/**
 * Something that writes JSON, registered as the source of a DuplicateDetector.
 */
public interface SourceWriter {
}
