package app.settings;

/**
 * Output that would not be valid JSON, with the generator that was writing it (null if unknown).
 */
public class JsonParseException extends JsonException {

    protected final JsonGenerator generator;

    public JsonParseException(String message, JsonGenerator generator) {
        super(message);
        this.generator = generator;
    }
}
