/*
 * Exception that passes the key and reason on to BaseException.
 */
package app.settings;

public class RequestException extends BaseException {
    private static final long serialVersionUID = 1;

    public RequestException(ValueReader key, String reason, ErrorDetail detail, Class<?> type) {
        super(key, reason);
    }
}
