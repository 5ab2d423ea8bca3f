package app.settings;

/**
 * The span of the thread's current context.
 */
final class ContextSource {

    private ContextSource() {
    }

    /**
     * The current span, or the blank span when none is set.
     */
    static Result current() {
        return TraceContextUtil.getSpan(ContextStore.current());
    }

    /**
     * Makes span the current one until the returned scope is closed. Spans here record nothing, so
     * endSpan has nothing to end.
     */
    static Scope attach(Result span, boolean endSpan) {
        final ContextStore previous = TraceContextUtil.withSpan(ContextStore.current(), span).attach();
        return new Scope() {
            @Override
            public void close() {
                ContextStore.current().detach(previous);
            }
        };
    }
}
