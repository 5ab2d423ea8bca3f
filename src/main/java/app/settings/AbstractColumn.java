package app.settings;

/**
 * A named column that sets values of type V on beans of type T.
 */
public abstract class AbstractColumn<T, V> {

    protected final Class<V> type;
    protected final String name;

    public AbstractColumn(Class<V> type, String name) {
        this.type = type;
        this.name = name;
    }

    public abstract void setValue(T bean, V value);
}
