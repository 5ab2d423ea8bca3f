package app.settings;

/**
 * Input that is not valid JSON.
 */
public class ParsingException extends JsonException {

    public ParsingException(String message) {
        super(message);
    }
}
