/*
 * Callback interface with a single no-argument onClick notification.
 */
package app.settings;

public interface ClickListener {

    public void onClick();

}
