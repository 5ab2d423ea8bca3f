/*
 * Two scope values with no fields or behavior.
 */
package app.settings;

public enum ScopeType {
    LIBRARY, NONE
}
