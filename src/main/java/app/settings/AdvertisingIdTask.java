/*
 * Reads the device's advertising identifier and limit-ad-tracking flag on a background thread and
 * passes them to a callback on the main thread. fetchInfo picks one AdvertisingInfo subclass by
 * Build.MANUFACTURER and lets it fill its own fields through resolve. doInBackground returns that
 * object and onPostExecute hands it to onSuccess. The context is held through a WeakReference, and
 * onSuccess receives null when that context has already been collected.
 */
package app.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

public final class AdvertisingIdTask extends AsyncTask
{
    public static abstract class AdvertisingInfo
    {
        @Nullable
        public String advertisingId;
        public boolean limitAdTracking;

        /**
         * Fills the two fields from one source; fetchInfo catches any throw and still returns the
         * object with whatever fields were set before it.
         */
        abstract void resolve(Context context)
                throws Settings.SettingNotFoundException, ClassNotFoundException;
    }

    static final class AmazonAdvertisingInfo extends AdvertisingInfo {
        @Override
        final void resolve(Context context) throws Settings.SettingNotFoundException {
            ContentResolver contentResolver = context.getContentResolver();
            this.advertisingId = Settings.Secure.getString(contentResolver, "advertising_id");
            // getInt throws SettingNotFoundException when the key is absent, which leaves
            // limitAdTracking false even if an id was already read.
            this.limitAdTracking = Settings.Secure.getInt(contentResolver, "limit_ad_tracking") != 0;
        }

        private AmazonAdvertisingInfo() {
        }
    }

    static final class GoogleAdvertisingInfo extends AdvertisingInfo {
        @Override
        final void resolve(Context context) throws ClassNotFoundException {
            // Loading the Play services client by name means a device without it throws
            // ClassNotFoundException, which fetchInfo catches.
            Class cls = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object adInfo = ReflectionUtil.invokeStatic(cls, cls, "getAdvertisingIdInfo", new Pair(Context.class, context));
            // A null info result leaves the defaults in place: a null id and tracking not limited.
            if (adInfo != null) {
                this.advertisingId = (String) ReflectionUtil.invoke(adInfo, "getId");
                this.limitAdTracking = ((Boolean) ReflectionUtil.invoke(adInfo, "isLimitAdTrackingEnabled")).booleanValue();
            }
        }

        private GoogleAdvertisingInfo() {
        }
    }

    @NonNull
    private final WeakReference<Context> contextRef;
    @NonNull
    private final ConsentCallback<AdvertisingInfo> callback;

    public AdvertisingIdTask(@NonNull Context context, @NonNull ConsentCallback<AdvertisingInfo> consentCallback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = consentCallback;
    }

    @Nullable
    private AdvertisingInfo fetchInfo() {
        if (this.contextRef.get() == null) {
            return null;
        }
        Context context = this.contextRef.get();
        AdvertisingInfo advertisingInfo = "Amazon".equals(Build.MANUFACTURER) ? new AmazonAdvertisingInfo() : new GoogleAdvertisingInfo();
        try {
            advertisingInfo.resolve(context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return advertisingInfo;
    }

    @Override
    @Nullable
    protected final Object doInBackground(Object[] params) {
        return fetchInfo();
    }

    @Override
    protected final void onPostExecute(Object result) {
        this.callback.onSuccess((AdvertisingInfo) result);
    }
}
