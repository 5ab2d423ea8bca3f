/*
 * Linearly interpolates between two numbers as floats, so an animator can tween any numeric
 * property.
 */
package app.settings;

import android.animation.TypeEvaluator;

public class NumberFloatEvaluator implements TypeEvaluator<Number> {

    @Override
    public Float evaluate(float fraction, Number startValue, Number endValue) {
        float firstFloat = startValue.floatValue();
        return firstFloat + fraction * (endValue.floatValue() - firstFloat);
    }
}
