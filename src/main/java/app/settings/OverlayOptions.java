/*
 * Holds the settings for a swipe-to-dismiss overlay built with the Slidr library. Values are set
 * through OptionsBuilder and turned into a SlidrConfig by toSlidrConfig. Fields have defaults, so
 * any setter not called keeps its default value in the resulting config.
 */
package app.settings;

import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;

import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;
import com.r0adkll.slidr.model.SlidrPosition;

public class OverlayOptions {

    private OverlayOptions() {

    }

    /**
     * Every setter changes the same OverlayOptions instance the builder created, and build returns
     * that instance, so setter calls made after build still change the built object.
     */
    public static class OptionsBuilder {

        private OverlayOptions options = new OverlayOptions();

        /**
         * The FloatRange annotations are only lint hints; values outside 0.1 to 0.9 are stored
         * unchanged.
         */
        public OptionsBuilder setDistanceThreshold(@FloatRange(from = 0.1f, to = 0.9f) float threshold) {
            options.distanceThreshold = threshold;
            return this;
        }

        public OptionsBuilder setEdgeOnly(boolean edgeOnly) {
            options.edgeOnly = edgeOnly;
            return this;
        }

        public OptionsBuilder setEdgeSize(@FloatRange(from = 0, to = 1) float edgeSize) {
            options.edgeSize = edgeSize;
            return this;
        }

        public OptionsBuilder setPosition(SlidrPosition position) {
            options.position = position;
            return this;
        }

        public OptionsBuilder setScrimColor(@ColorInt int color) {
            options.scrimColor = color;
            return this;
        }

        public OptionsBuilder setScrimEndAlpha(@FloatRange(from = 0, to = 1) float alpha) {
            options.scrimEndAlpha = alpha;
            return this;
        }

        public OptionsBuilder setScrimStartAlpha(@FloatRange(from = 0, to = 1) float scrimStartAlpha) {
            options.scrimStartAlpha = scrimStartAlpha;
            return this;
        }

        public OptionsBuilder setSensitivity(float sensitivity) {
            options.sensitivity = sensitivity;
            return this;
        }

        public OptionsBuilder setVelocityThreshold(float velocityThreshold) {
            options.velocityThreshold = velocityThreshold;
            return this;
        }

        /**
         * Each call returns the same object, not a copy.
         */
        public OverlayOptions build() {
            return options;
        }

    }

    public float getDistanceThreshold() {
        return distanceThreshold;
    }

    /**
     * Multiplies by edgeSize. With the default 0.18, 100 becomes 18.
     */
    public float getEdgeSize(float v) {
        return edgeSize * v;
    }

    public SlidrListener getListener() {
        return listener;
    }

    public SlidrPosition getPosition() {
        return position;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    @ColorInt
    public int getScrimColor() {
        return scrimColor;
    }

    public float getScrimEndAlpha() {
        return scrimEndAlpha;
    }

    public float getScrimStartAlpha() {
        return scrimStartAlpha;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public float getSensitivity() {
        return sensitivity;
    }

    public float getVelocityThreshold() {
        return velocityThreshold;
    }

    public boolean isEdgeOnly() {
        return edgeOnly;
    }

    /**
     * The config that Slidr.attach takes, with these settings.
     */
    public SlidrConfig toSlidrConfig() {
        // Each field is passed through, including listener and both colours, which keep their
        // initial values.
        return new SlidrConfig.Builder()
                .primaryColor(primaryColor)
                .secondaryColor(secondaryColor)
                .position(position)
                .sensitivity(sensitivity)
                .scrimColor(scrimColor)
                .scrimStartAlpha(scrimStartAlpha)
                .scrimEndAlpha(scrimEndAlpha)
                .velocityThreshold(velocityThreshold)
                .distanceThreshold(distanceThreshold)
                .edge(edgeOnly)
                .edgeSize(edgeSize)
                .listener(listener)
                .build();
    }

    /**
     * No builder method sets listener, primaryColor or secondaryColor, so they keep these initial values.
     */
    private float edgeSize = 0.18f;
    private SlidrListener listener;
    private SlidrPosition position = SlidrPosition.LEFT;
    private int primaryColor = -1;
    private int scrimColor = Color.BLACK;
    private float scrimEndAlpha = 0.0f;
    private float scrimStartAlpha = 0.8f;
    private int secondaryColor = -1;
    private float sensitivity = 1.0f;
    private float velocityThreshold = 5.0f;
    private float distanceThreshold = 0.25f;
    private boolean edgeOnly = false;

}
