package app.settings;

/**
 * A KeyframeSet of float values.
 */
class FloatKeyframeSet extends KeyframeSet {

    FloatKeyframeSet(Keyframe.FloatKeyframe... keyframes) {
        super(keyframes);
    }
}
