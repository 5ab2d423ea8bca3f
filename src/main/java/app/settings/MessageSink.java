package app.settings;

/**
 * Single-method callback that receives a text message to report.
 */
public interface MessageSink {
	void report(final String text);
}
