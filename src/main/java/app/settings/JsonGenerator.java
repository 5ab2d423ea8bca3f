package app.settings;

/**
 * Base type of the JSON generators, with the features a generator is configured with.
 */
public abstract class JsonGenerator implements SourceWriter {

    public enum Feature {
        ESCAPE_NON_ASCII,
        QUOTE_FIELD_NAMES;

        /**
         * Each feature is one bit of the flags word, in declaration order: ESCAPE_NON_ASCII is bit 0.
         */
        public boolean enabledIn(int flags) {
            return (flags & (1 << ordinal())) != 0;
        }
    }
}
