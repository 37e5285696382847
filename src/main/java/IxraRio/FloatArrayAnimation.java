/*
 * Linearly animates every element of a float array slot, and keeps its own copies of both end
 * arrays.
 */
package IxraRio;

import app.core.CacheFiles;

public class FloatArrayAnimation extends Animation2
{
    final float[] fromValues;
    final float[] toValues;

    public FloatArrayAnimation(final float[] fromValues, final float[] toValues)
    {
        // Both copies take the length of toValues, so fromValues must be at least that long.
        final int len = toValues.length;
        this.fromValues = new float[len];
        this.toValues = new float[len];

        for(int i = 0; i < len; i++)
        {
            this.fromValues[i] = fromValues[i];
            this.toValues[i] = toValues[i];
        }
    }

    @Override
    public void interpolate(float p, final Object[] values, final Object[] finalValues)
    {
        final float out = 1.0f - p;

        final float[] output = ((FloatArrayValue)values[index]).values;
        final float[] toValues = captureAtEnd ? ((FloatArrayValue)finalValues[index]).values : this.toValues;

        // The loop runs over the output length, so the slot's array must be no longer than the
        // stored ends or the target array.
        for(int i = 0, len = output.length; i < len; i++)
            output[i] = fromValues[i] * out + toValues[i] * p;
    }

    @Override
    public void captureStart(final Object[] values)
    {
        final float[] input = ((FloatArrayValue)values[index]).values;

        for(int i = 0, len = input.length; i < len; i++)
            fromValues[i] = input[i];
    }

    public static class FloatArrayValue implements CacheFiles.Callback
    {
        public float[] values;

        @Override
        public void copyFrom(final Object obj)
        {
            // Accepts a FloatArrayValue or a bare float array. A null source changes nothing, and
            // an existing array is reused rather than resized, so it must be at least as long as
            // the source.
            final float[] other = (obj instanceof FloatArrayValue) ? ((FloatArrayValue)obj).values : (float[])obj;

            if(other != null)
            {
                final int len = other.length;

                if(values == null)
                    values = new float[len];

                for(int i = 0; i < len; i++)
                    values[i] = other[i];
            }
        }
    }
}
