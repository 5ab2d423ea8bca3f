package app.settings;

/**
 * A successful answer of the server.
 */
public class ApiResponse {
}
