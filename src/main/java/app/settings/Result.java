package app.settings;

/**
 * A span of traced work.
 */
public abstract class Result {
}
