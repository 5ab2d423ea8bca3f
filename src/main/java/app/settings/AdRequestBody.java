/*
 * Builds the JSON body of an ad request. create gathers app data, device data and the consent
 * object into nested entities, each stored as JSON in the body's fields, then adds the SDK version
 * found by reflection and a fixed client version string. create returns the builder rather than
 * the body, so the caller builds it before calling toJson, which serializes the collected fields.
 */
package app.settings;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.explorestack.consent.Consent;

import java.util.Locale;

import org.json.JSONObject;

public final class AdRequestBody extends Entity {

    /**
     * Looks up the ad SDK class by name and invokes its static getVersion through ReflectionUtil;
     * a missing class, a failed call or a non-String result lands in the catch, and null is
     * returned then.
     */
    @Nullable
    private static String getAppodealVersion() {
        try {
            Class<?> appodeal = Class.forName("com.appodeal.ads.Appodeal");
            String version = (String) ReflectionUtil.invokeMethod(appodeal, appodeal, "getVersion");
            if (version != null) return version;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @NonNull
    public final String toJson() {
        return new JSONObject(this.fields).toString();
    }

    public static final class Builder extends Entity.EntityBuilder {
        /**
         * Stores the JSON form of value under name; the cast relies on createEntity below
         * producing an AdRequestBody.
         */
        private AdRequestBody.Builder putEntity(String name, Entity value) {
            prepareEntity();
            ((AdRequestBody) entity).fields.put(name, value.toJSONObject());
            return this;
        }

        @Override
        protected final Entity createEntity() {
            return new AdRequestBody();
        }
    }

    private AdRequestBody() {}

    public static AdRequestBody.Builder create(Context context, String key, Consent consent,
                                               AdvertisingIdTask.AdvertisingInfo advertisingInfo) {

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        Point size = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);

        // The flag is the inverse of limitAdTracking, so a device that limits ad tracking reports
        // advertisingTracking as false.
        boolean trackingEnabled = !advertisingInfo.limitAdTracking;

        AdRequestBody.Builder builder = new AdRequestBody.Builder();
        Entity.EntityBuilder appBuilder = Entity.builder()
                .setEntity("key", key)
                .setEntity("packageName", context.getPackageName());

        builder.putEntity("app", appBuilder.build());

        Entity.EntityBuilder deviceBuilder = Entity.builder()
                .setEntity("id", advertisingInfo.advertisingId)
                .setEntity("advertisingTracking", trackingEnabled);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Physical size comes from pixels over dpi: 1200x1920 px at 240 dpi gives 5 x 8 in and a
        // diagonal of about 9.43 in, which is at least 6.6, so the type is tablet.
        double widthInInches = metrics.widthPixels / metrics.xdpi;
        double heightInInches = metrics.heightPixels / metrics.ydpi;
        double diagonalInches = Math.sqrt(widthInInches * widthInInches + heightInInches * heightInInches);
        builder.putEntity("device", deviceBuilder.setEntity("type", (diagonalInches >= 6.6) ? "tablet" : "phone")

                .setEntity("locale", Locale.getDefault().toString())
                .setEntity("width", size.x)
                .setEntity("height", size.y)
                .setEntity("hwv", Build.MODEL)
                .setEntity("make", Build.MANUFACTURER)
                .setEntity("os", "Android")
                .setEntity("osv", Build.VERSION.RELEASE)
                .build());
        builder.putEntity("consent", consent);


        // sdk_ver gets null when the version lookup fails.
        builder.setEntity("sdk_ver", getAppodealVersion());
        builder.setEntity("ver", "1.0.4");

        return builder;
    }

}
