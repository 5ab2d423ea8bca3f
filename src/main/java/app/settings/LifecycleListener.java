/*
 * Callbacks for start, a non-null LocationUpdater.Priority result and stop; each may throw any
 * Throwable.
 */
package app.settings;

import androidx.annotation.NonNull;

public interface LifecycleListener {

    public void onStart() throws Throwable;
    public void onResult(@NonNull LocationUpdater.Priority priority) throws Throwable;
    public void onStop() throws Throwable;
}
