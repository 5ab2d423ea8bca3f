package app.settings;

/**
 * A function from A to B.
 */
public interface Transform<A, B> {

    B invoke(A value);
}
