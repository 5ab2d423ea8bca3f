package app.settings;

import java.io.IOException;

/**
 * Hooks that write through a given JsonGenerator at points around values, nulls, strings,
 * booleans, arrays and objects; two of them also take an index.
 */
public interface TokenWriter {
  void writeValue(JsonGenerator jgen) throws IOException;

  void writeNull(JsonGenerator jgen) throws IOException;

  void writeString(JsonGenerator jgen) throws IOException;

  void writeBoolean(JsonGenerator jgen) throws IOException;

  void writeArrayStart(JsonGenerator jgen) throws IOException;

  void writeArrayEnd(JsonGenerator jgen) throws IOException;

  void writeInt(JsonGenerator jgen, int index) throws IOException;

  void writeObjectStart(JsonGenerator jgen) throws IOException;

  void writeIndex(JsonGenerator jgen, int index) throws IOException;

  void writeObjectEnd(JsonGenerator jgen) throws IOException;
  
  public static final SeparatorConfig DEFAULT_VALUE = SeparatorConfig.createDefault();
  /**
   * Evaluated once when the interface is initialized: it builds and discards a one-space
   * SerializedString and always yields true.
   */
  public static final boolean initialized = initialize();
  
  static boolean initialize() {
    new SerializedString(" ");
    return true;
  }
}
