package app.settings;

import java.io.IOException;

/**
 * Writes the whitespace and separators of indented output around the values of a generator.
 */
public interface PrettyPrinter {

    void beforeArrayValues(JsonGenerator generator) throws IOException;

    void beforeObjectEntries(JsonGenerator generator) throws IOException;

    void writeArrayValueSeparator(JsonGenerator generator) throws IOException;

    void writeObjectFieldValueSeparator(JsonGenerator generator) throws IOException;

    void writeRootValueSeparator(JsonGenerator generator) throws IOException;
}
