package app.settings;

/**
 * Further detail of a request failure.
 */
public class ErrorDetail {
}
