package app.settings;

import android.view.animation.Interpolator;

/**
 * A value of an animation at a fraction of its time. A keyframe made without a value takes its value
 * from the animated object when the animation starts.
 */
public abstract class Keyframe {

    final float fraction;
    final boolean hasValue;

    Keyframe(float fraction, boolean hasValue) {
        this.fraction = fraction;
        this.hasValue = hasValue;
    }

    public static Keyframe ofFloat(float fraction) {
        return new FloatKeyframe(fraction, 0f, false);
    }

    public static Keyframe ofFloat(float fraction, float value) {
        return new FloatKeyframe(fraction, value, true);
    }

    public static Keyframe ofInt(float fraction) {
        return new IntKeyframe(fraction, 0, false);
    }

    public static Keyframe ofInt(float fraction, int value) {
        return new IntKeyframe(fraction, value, true);
    }

    /**
     * Keyframes here are linear: no interpolator of their own.
     */
    public Interpolator getInterpolator() {
        return null;
    }

    /**
     * The value as text; a keyframe without a value shows 0.
     */
    public abstract String getValueText();

    static class FloatKeyframe extends Keyframe {

        final float value;

        FloatKeyframe(float fraction, float value, boolean hasValue) {
            super(fraction, hasValue);
            this.value = value;
        }

        @Override
        public String getValueText() {
            return String.valueOf(value);
        }
    }

    static class IntKeyframe extends Keyframe {

        final int value;

        IntKeyframe(float fraction, int value, boolean hasValue) {
            super(fraction, hasValue);
            this.value = value;
        }

        @Override
        public String getValueText() {
            return String.valueOf(value);
        }
    }
}
