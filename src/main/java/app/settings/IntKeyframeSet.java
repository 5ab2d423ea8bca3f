package app.settings;

/**
 * A KeyframeSet of int values.
 */
class IntKeyframeSet extends KeyframeSet {

    IntKeyframeSet(Keyframe.IntKeyframe... keyframes) {
        super(keyframes);
    }
}
