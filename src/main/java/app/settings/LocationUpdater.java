/*
 * Adapts the fused location client to the LocationEngine contract and forwards fixes to one
 * android.location.LocationListener. The client is built once through ClientFactory, which the
 * package-visible constructor lets tests replace, and a single callback wrapping the listener is
 * created up front. requestUpdates registers that callback with a request built from the fixed
 * interval and the mapped priority, and delivers on the given Looper. removeUpdates unregisters
 * the same instance. requestLastLocation instead fetches the last known location once and hands a
 * successful result to a LocationSuccessListener built around the listener, run on the executor.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;

import java.util.concurrent.Executor;

public class LocationUpdater implements LocationEngine {

    public enum Priority {
        PRIORITY_NO_POWER,
        PRIORITY_LOW_POWER,
        PRIORITY_BALANCED_POWER_ACCURACY,
        PRIORITY_HIGH_ACCURACY,
    }

    @NonNull
    private final Looper looper;
    @NonNull
    private final LocationListener listener;
    private final long intervalMillis;
    @NonNull
    private final FusedLocationProviderClient client;
    @NonNull
    private final Executor executor;
    /**
     * Created once so that removeUpdates can unregister the exact instance requestUpdates
     * registered.
     */
    @NonNull
    private final LocationCallback callback;

    public LocationUpdater(
            @NonNull Context context,
            @NonNull LocationListener listener,
            @NonNull Looper looper,
            @NonNull Executor executor,
            long intervalMillis) throws Throwable {
        this(
                new ClientFactory(context),
                listener,
                looper,
                executor,
                intervalMillis);
    }

    @VisibleForTesting
    LocationUpdater(
            @NonNull ClientFactory clientFactory,
            @NonNull LocationListener listener,
            @NonNull Looper looper,
            @NonNull Executor executor,
            long intervalMillis) throws Throwable {
        this.client = clientFactory.createClient();
        this.listener = listener;
        this.looper = looper;
        this.executor = executor;
        this.intervalMillis = intervalMillis;
        this.callback = new LocationListenerCallback(listener);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void requestUpdates(@NonNull Priority priority) throws Throwable {
        LocationRequest locationRequest =
                LocationRequest.create()
                        .setInterval(intervalMillis)
                        .setPriority(toRequestPriority(priority));
        client.requestLocationUpdates(locationRequest, callback, looper);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void requestLastLocation() throws Throwable {
        client.getLastLocation().addOnSuccessListener(executor, new LocationSuccessListener(listener));
    }

    @Override
    public void removeUpdates() throws Throwable {
        client.removeLocationUpdates(callback);
    }

    /**
     * Maps the engine's enum onto the client's priority constants; PRIORITY_NO_POWER and the
     * default branch both give PRIORITY_NO_POWER.
     */
    private int toRequestPriority(@NonNull Priority priority) {
        switch (priority) {
            case PRIORITY_LOW_POWER:
                return LocationRequest.PRIORITY_LOW_POWER;

            case PRIORITY_BALANCED_POWER_ACCURACY:
                return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

            case PRIORITY_HIGH_ACCURACY:
                return LocationRequest.PRIORITY_HIGH_ACCURACY;

            case PRIORITY_NO_POWER:
            default:
                return LocationRequest.PRIORITY_NO_POWER;
        }
    }

    /**
     * Isolates client construction so that tests can supply their own factory through the
     * package-visible constructor.
     */
    static class ClientFactory {

        @NonNull private final Context context;

        ClientFactory(@NonNull Context context) {
            this.context = context;
        }

        @NonNull
        FusedLocationProviderClient createClient() throws Throwable {
            return new FusedLocationProviderClient(context);
        }
    }
}
