package app.settings;

/**
 * Something that reads JSON, registered as the source of a DuplicateDetector.
 */
public interface SourceReader {
}
