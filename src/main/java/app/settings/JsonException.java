package app.settings;

import java.io.IOException;

/**
 * A JSON read or write failure.
 */
public class JsonException extends IOException {

    public JsonException(String message) {
        super(message);
    }
}
