package app.settings;

/**
 * An immutable set of keyed values. withValue returns a new context that sees its parent's values; the
 * current context of a thread is set by attach and restored by detach.
 */
public final class ContextStore {

    private static final ContextStore ROOT = new ContextStore(null, null, null);

    private static final ThreadLocal<ContextStore> CURRENT = new ThreadLocal<>();

    private final ContextStore parent;
    private final Key<?> key;
    private final Object value;

    private ContextStore(ContextStore parent, Key<?> key, Object value) {
        this.parent = parent;
        this.key = key;
        this.value = value;
    }

    public static <T> Key<T> key(String name) {
        return new Key<>(name);
    }

    /**
     * The thread's current context; the empty root context until one is attached.
     */
    public static ContextStore current() {
        ContextStore current = CURRENT.get();
        return current == null ? ROOT : current;
    }

    public <V> ContextStore withValue(Key<V> key, V value) {
        return new ContextStore(this, key, value);
    }

    /**
     * Makes this context the thread's current one and returns the context it replaces.
     */
    public ContextStore attach() {
        ContextStore previous = current();
        CURRENT.set(this);
        return previous;
    }

    /**
     * Restores previous, the context that attach returned, as the thread's current one.
     */
    public void detach(ContextStore previous) {
        CURRENT.set(previous);
    }

    public static final class Key<T> {

        private final String name;

        private Key(String name) {
            this.name = name;
        }

        /**
         * The value set for this key in context or its nearest ancestor, or null.
         */
        @SuppressWarnings("unchecked")
        public T get(ContextStore context) {
            for (ContextStore c = context; c != null; c = c.parent) {
                if (c.key == this) {
                    return (T) c.value;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
