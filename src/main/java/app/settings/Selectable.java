/*
 * Contract for items that can be reset, selected, and asked whether they are active or selected.
 */
package app.settings;

public interface Selectable {
    void reset();

    void setSelected(boolean selected);

    boolean isActive();
    boolean isSelected();
}
