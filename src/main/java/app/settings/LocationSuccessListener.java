/*
 * Bridges a Play services OnSuccessListener to an Android LocationListener by passing each
 * successful Location unchanged to onLocationChanged.
 */
package app.settings;

import android.location.Location;
import android.location.LocationListener;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnSuccessListener;

class LocationSuccessListener implements OnSuccessListener<Location> {

    @NonNull private final LocationListener listener;

    LocationSuccessListener(@NonNull LocationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(final Location location) {
        String message = "onSuccess: " + location;
        listener.onLocationChanged(location);
    }
}
