package app.settings;

/**
 * A failure about the value named by key, with its reason as the message.
 */
public class BaseException extends Exception {

    private static final long serialVersionUID = 1;

    private final transient ValueReader key;

    public BaseException(ValueReader key, String reason) {
        super(reason);
        this.key = key;
    }
}
