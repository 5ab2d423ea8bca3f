/*
 * Starts updates at a priority, fetches the last location or stops updates; each may throw.
 */
package app.settings;

/**
 * Source of device locations.
 */
public interface LocationEngine {

    void requestUpdates(LocationUpdater.Priority priority) throws Throwable;

    void requestLastLocation() throws Throwable;

    void removeUpdates() throws Throwable;
}
