package app.settings;

import java.io.IOException;

/**
 * Holds state shared by JSON generators: the ASCII escape table, the highest unescaped character,
 * the root value separator and whether field names are quoted.
 */
public abstract class BaseJsonGenerator extends GeneratorBase
{
    /*
    /**********************************************************************
    /* Constants
    /**********************************************************************
     */

    /**
     * Default escape codes for the 7-bit ASCII range.
     */
    protected final static int[] DEFAULT_OUTPUT_ESCAPES = CharTypes.get7BitOutputEscapes();

    /*
    /**********************************************************************
    /* Configuration
    /**********************************************************************
     */

    /**
     * Custom character escapes, if any.
     */
    protected CharacterEscapes _characterEscapes;

    /**
     * Escape codes currently used for the ASCII range.
     */
    protected int[] _outputEscapes = DEFAULT_OUTPUT_ESCAPES;

    /**
     * Separator used between root-level values.
     */
    protected SerializableString _rootValueSeparator = DefaultPrettyPrinter.DEFAULT_ROOT_VALUE_SEPARATOR;

    protected final ObjectCodec objectCodec;

    /**
     * Highest character code written without escaping; set to 127 when
     * non-ASCII escaping is enabled.
     */
    protected int _maximumNonEscapedChar;

    /**
     * Whether field names are written without quotes.
     */
    protected boolean _cfgUnqNames;

    /*
    /**********************************************************************
    /* Life-cycle
    /**********************************************************************
     */

    public BaseJsonGenerator(ObjectCodec codec, int features, WriteContext ctxt) {
        super(features, ctxt);
        objectCodec = codec;
        // With ESCAPE_NON_ASCII enabled, every character above 127 is escaped. Otherwise the field
        // keeps its default.
        if (JsonGenerator.Feature.ESCAPE_NON_ASCII.enabledIn(features)) {
            _maximumNonEscapedChar = 127;
        }
        // Field names are written unquoted only when QUOTE_FIELD_NAMES is disabled.
        _cfgUnqNames = !JsonGenerator.Feature.QUOTE_FIELD_NAMES.enabledIn(features);
    }

    /*
    /**********************************************************************
    /* Separators
    /**********************************************************************
     */

    protected void _reportMissingFieldName(String action) throws IOException {
        _reportError(String.format("Can not %s, expecting field name (context: %s)",
                action, writeContext.getPathDescription()));
    }

    /**
     * Lets the pretty printer write what belongs before a value,
     * depending on the given write status.
     */
    protected void writeValue(String action, int status) throws IOException {
        // The status codes are: 0 for the first entry in a context, 1 for an array separator, 2
        // for an object field/value separator, 3 for a root separator and 5 for a value where a
        // field name was expected. Any other code is reported as an unknown type.
        switch (status) {
        case 0:
            // first entry, but of which context?
            if (writeContext.inArray()) {
                prettyPrinter.beforeArrayValues(this);
            } else if (writeContext.inObject()) {
                prettyPrinter.beforeObjectEntries(this);
            }
            break;
        case 1:
            prettyPrinter.writeArrayValueSeparator(this);
            break;
        case 2:
            prettyPrinter.writeObjectFieldValueSeparator(this);
            break;
        case 3:
            prettyPrinter.writeRootValueSeparator(this);
            break;
        case 5:
            _reportMissingFieldName(action);
            break;
        default:
            _reportUnknownType();
        }
    }

    /*
    /**********************************************************************
    /* Escaping configuration
    /**********************************************************************
     */

    public JsonGenerator setCharacterEscapes(CharacterEscapes esc)
    {
        _characterEscapes = esc;
        if (esc == null) {
            // revert to standard escapes
            _outputEscapes = DEFAULT_OUTPUT_ESCAPES;
        } else {
            // Only the ASCII escape table is replaced here.
            _outputEscapes = esc.getEscapeCodesForAscii();
        }
        return this;
    }

    public JsonGenerator setHighestNonEscapedChar(int charCode) {
        // Negative codes clamp to 0; for example, -5 becomes 0.
        _maximumNonEscapedChar = (charCode < 0) ? 0 : charCode;
        return this;
    }

    public JsonGenerator setRootValueSeparator(SerializableString sep) {
        _rootValueSeparator = sep;
        return this;
    }
}
