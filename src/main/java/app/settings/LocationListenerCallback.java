/*
 * Adapts fused-location callbacks to a platform LocationListener. Each result passes on only its
 * newest location, so earlier locations batched into the same result never reach the listener.
 */
package app.settings;

import android.location.LocationListener;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * Passes the newest location of each fused-location result to a LocationListener.
 */
class LocationListenerCallback extends LocationCallback {

    private final LocationListener listener;

    LocationListenerCallback(LocationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLocationResult(LocationResult result) {
        listener.onLocationChanged(result.getLastLocation());
    }
}
