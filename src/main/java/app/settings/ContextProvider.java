/*
 * Supplies whichever Android Context the implementer treats as current when asked.
 */
package app.settings;

import android.content.Context;

public interface ContextProvider {
    public Context getCurrentContext();
}
