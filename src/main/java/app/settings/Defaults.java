package app.settings;

/**
 * The blank span: it records nothing, and stands wherever no span was started.
 */
final class Defaults {

    static final Result EMPTY = new Result() {
        @Override
        public String toString() {
            return "BlankSpan";
        }
    };

    /**
     * What a span builder of the no-op tracer returns: the blank span.
     */
    static final Result defaultResult = EMPTY;

    private Defaults() {
    }
}
