/*
 * Implements Sink without declaring any members of its own.
 */
package app.settings;

public class PlaceholderImpl implements Sink {
}
