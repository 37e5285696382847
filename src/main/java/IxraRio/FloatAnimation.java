/*
 * Linearly animates one float slot from fromValue toward either toValue or the target held in
 * finalValues.
 */
package IxraRio;

import app.core.CacheFiles;

public class FloatAnimation extends Animation2
{
    float       fromValue;
    final float toValue;

    /**
     * Both ends start at the given value, but captureAtStart is set, so without captureAtEnd the
     * first step replaces fromValue with the slot's current value.
     */
    public FloatAnimation(final float fromValue)
    {
        this.captureAtStart = true;
        this.fromValue = this.toValue = fromValue;
    }

    public FloatAnimation(final float fromValue, final float toValue)
    {
        this.fromValue = fromValue;
        this.toValue = toValue;
    }

    @Override
    public void interpolate(float p, final Object[] values, final Object[] finalValues)
    {
        // Going from 0 to 8, p 0.25 gives 2.
        final float inv = 1.0f - p;
        ((FloatValue)values[index]).value = (captureAtEnd ? ((FloatValue)finalValues[index]).value : toValue) * p + fromValue * inv;
    }

    @Override
    public void captureStart(final Object[] values)
    {
        fromValue = ((FloatValue)values[index]).value;
    }

    public static class FloatValue implements CacheFiles.Callback
    {
        public float value;

        @Override
        public void copyFrom(final Object other)
        {
            value = ((FloatValue)other).value;
        }
    }
}
