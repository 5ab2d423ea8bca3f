/*
 * Adapts an Integer-valued column to subclasses that set a primitive int, unboxing each value
 * before forwarding it to setIntValue.
 */
package app.settings;

public abstract class AbstractIntegerColumn<T> extends AbstractColumn<T, Integer> {

    public AbstractIntegerColumn(final String name) {
        super(Integer.class, name);
    }

    @Override
    public final void setValue(final T bean, final Integer value) {
        setIntValue(bean, value.intValue());
    };

    public abstract void setIntValue(T bean, int value);
}
