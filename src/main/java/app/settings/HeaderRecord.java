package app.settings;

/**
 * Base type of the records of a zip archive's headers.
 */
public abstract class HeaderRecord {
}
