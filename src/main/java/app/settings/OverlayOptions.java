package app.settings;

import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;

import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;
import com.r0adkll.slidr.model.SlidrPosition;

/**
 * Instances come only from OptionsBuilder; outside code reads them through getters.
 */
public class OverlayOptions {

    private OverlayOptions() {

    }

    public static class OptionsBuilder {

        /**
         * The builder mutates one instance, and build() returns that same instance, so setters
         * called after build() still change the built options.
         */
        private OverlayOptions options = new OverlayOptions();

        /**
         * The range annotations are only checked by lint; out-of-range values are stored
         * unchanged.
         */
        public OptionsBuilder setFocusRatio(@FloatRange(from = 0.1f, to = 0.9f) float ratio) {
            options.focusRatio = ratio;
            return this;
        }

        public OptionsBuilder setDismissOnTouch(boolean dismissOnTouch) {
            options.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public OptionsBuilder setBlurRatio(@FloatRange(from = 0, to = 1) float ratio) {
            options.blurRatio = ratio;
            return this;
        }

        public OptionsBuilder setGravity(SlidrPosition gravity) {
            options.gravity = gravity;
            return this;
        }

        public OptionsBuilder setShadowColor(@ColorInt int shadow) {
            options.shadowColor = shadow;
            return this;
        }

        public OptionsBuilder setOffsetX(@FloatRange(from = 0, to = 1) float offset) {
            options.offsetX = offset;
            return this;
        }

        public OptionsBuilder setOpacity(@FloatRange(from = 0, to = 1) float opacity) {
            options.opacity = opacity;
            return this;
        }

        public OptionsBuilder setScale(float scale) {
            options.scale = scale;
            return this;
        }

        public OptionsBuilder setRadius(float radius) {
            options.radius = radius;
            return this;
        }

        public OverlayOptions build() {
            return options;
        }

    }

    public float getFocusRatio() {
        return focusRatio;
    }

    /**
     * Multiplies by blurRatio. With the default 0.18, 100 becomes 18.
     */
    public float scaleValue(float v) {
        return blurRatio * v;
    }

    public SlidrListener getTarget() {
        return target;
    }

    public SlidrPosition getGravity() {
        return gravity;
    }

    public int getTextColor() {
        return textColor;
    }

    @ColorInt
    public int getShadowColor() {
        return shadowColor;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOpacity() {
        return opacity;
    }

    public int getFocusColor() {
        return focusColor;
    }

    public float getScale() {
        return scale;
    }

    public float getRadius() {
        return radius;
    }

    public boolean isDismissOnTouch() {
        return dismissOnTouch;
    }

    /**
     * The same settings as the config that Slidr.attach takes: gravity is the position, scale the
     * sensitivity, shadowColor the scrim color, opacity and offsetX the scrim's start and end alpha,
     * radius the velocity threshold, focusRatio the distance threshold, dismissOnTouch edge-only
     * sliding, blurRatio the edge size, target the listener, textColor and focusColor the primary and
     * secondary colors.
     */
    public SlidrConfig toSlidrConfig() {
        return new SlidrConfig.Builder()
                .primaryColor(textColor)
                .secondaryColor(focusColor)
                .position(gravity)
                .sensitivity(scale)
                .scrimColor(shadowColor)
                .scrimStartAlpha(opacity)
                .scrimEndAlpha(offsetX)
                .velocityThreshold(radius)
                .distanceThreshold(focusRatio)
                .edge(dismissOnTouch)
                .edgeSize(blurRatio)
                .listener(target)
                .build();
    }

    /**
     * No builder method sets target, textColor or focusColor, so they keep these initial values.
     */
    private float blurRatio = 0.18f;
    private SlidrListener target;
    private SlidrPosition gravity = SlidrPosition.LEFT;
    private int textColor = -1;
    private int shadowColor = Color.BLACK;
    private float offsetX = 0.0f;
    private float opacity = 0.8f;
    private int focusColor = -1;
    private float scale = 1.0f;
    private float radius = 5.0f;
    private float focusRatio = 0.25f;
    private boolean dismissOnTouch = false;

}
