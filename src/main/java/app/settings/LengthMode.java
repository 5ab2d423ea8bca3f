/*
 * An enum with two length modes, NORMAL and INDEFINITE, and no behaviour.
 */
package app.settings;

public enum LengthMode {
    NORMAL, INDEFINITE
}
