package app.settings;

/**
 * A receiver of output.
 */
public interface Sink {
}
