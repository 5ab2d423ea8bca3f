package app.settings;

/**
 * Base type of stored records.
 */
public abstract class BaseRecord {
}
