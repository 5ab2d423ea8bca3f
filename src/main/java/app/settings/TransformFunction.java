package app.settings;

/**
 * Turns an element into the text that stands for it.
 */
public interface TransformFunction<T> extends Transform<T, CharSequence> {
}
