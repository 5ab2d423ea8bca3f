/*
 * Holds an ordered list of animation keyframes. The static factories spread the given values
 * evenly over fractions 0 to 1 and return the float or int subclass. The constructor records the
 * count and the last keyframe and takes the interpolator from that last keyframe; setEvaluator
 * stores the evaluator for later use.
 */
package app.settings;

import android.animation.TypeEvaluator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Arrays;

class KeyframeSet {
    Interpolator interpolator;

    int keyframeCount;
    ArrayList<Keyframe> keyframes;

    Keyframe lastKeyframe;

    TypeEvaluator evaluator;

    /**
     * At least one keyframe is required; an empty argument makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public KeyframeSet(Keyframe... keyframes) {
        this.keyframeCount = keyframes.length;
        this.keyframes = new ArrayList<Keyframe>();
        this.keyframes.addAll(Arrays.asList(keyframes));
        Keyframe firstKeyframe = this.keyframes.get(0);
        lastKeyframe = this.keyframes.get(this.keyframeCount - 1);
        interpolator = lastKeyframe.getInterpolator();
    }

    public static KeyframeSet ofFloat(float... values) {
        int numKeyframes = values.length;
        // There are always at least two slots, so a single value becomes a keyframe at fraction 0
        // with no value, followed by that value at fraction 1. Passing no values at all makes
        // values[0] throw.
        Keyframe.FloatKeyframe keyframes[] = new Keyframe.FloatKeyframe[Math.max(numKeyframes,2)];
        if (numKeyframes == 1) {
            keyframes[0] = (Keyframe.FloatKeyframe) Keyframe.ofFloat(0f);
            keyframes[1] = (Keyframe.FloatKeyframe) Keyframe.ofFloat(1f, values[0]);
        } else {
            keyframes[0] = (Keyframe.FloatKeyframe) Keyframe.ofFloat(0f, values[0]);
            for (int i = 1; i < numKeyframes; ++i) {
                // Fraction i / (n - 1) spaces the values evenly. Example: three values land at 0,
                // 0.5 and 1.
                keyframes[i] = (Keyframe.FloatKeyframe) Keyframe.ofFloat((float) i / (numKeyframes - 1), values[i]);
            }
        }
        return new FloatKeyframeSet(keyframes);
    }

    public static KeyframeSet ofInt(int... values) {
        int numKeyframes = values.length;
        Keyframe.IntKeyframe keyframes[] = new Keyframe.IntKeyframe[Math.max(numKeyframes,2)];
        if (numKeyframes == 1) {
            keyframes[0] = (Keyframe.IntKeyframe) Keyframe.ofInt(0f);
            keyframes[1] = (Keyframe.IntKeyframe) Keyframe.ofInt(1f, values[0]);
        } else {
            keyframes[0] = (Keyframe.IntKeyframe) Keyframe.ofInt(0f, values[0]);
            for (int i = 1; i < numKeyframes; ++i) {
                // Same spacing as ofFloat. Example: four ints land at 0, 1/3, 2/3 and 1.
                keyframes[i] = (Keyframe.IntKeyframe) Keyframe.ofInt((float) i / (numKeyframes - 1), values[i]);
            }
        }
        return new IntKeyframeSet(keyframes);
    }

    public void setEvaluator(TypeEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    public KeyframeSet copy() {
        throw null;
    }

    public Object getValue(float fraction) {
        throw null;
    }

    @Override
    public String toString() {
        // Starts with one space and puts two spaces after each keyframe's value text.
        String returnVal = " ";
        for (int i = 0; i < keyframeCount; ++i) {
            returnVal += keyframes.get(i).getValueText() + "  ";
        }
        return returnVal;
    }
}
