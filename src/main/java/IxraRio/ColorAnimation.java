/*
 * Animates a packed 32-bit color between two values by blending its four 8-bit channels with
 * integer math.
 */
package IxraRio;

import app.core.CacheFiles;

public class ColorAnimation extends Animation2
{
    int       fromColor;
    final int toColor;

    public ColorAnimation(final int fromValue, final int toValue)
    {
        fromColor = fromValue;
        toColor = toValue;
    }

    @Override
    public void interpolate(float p, final Object[] values, final Object[] finalValues)
    {
        // Weights are in 256ths: p 0.5 gives 128 each, so a channel going from 0 to 255 becomes
        // (255 * 128) >> 8 = 127.
        int al = Math.round(256 * p);
        final int alI = 256 - al;

        final int src = fromColor;
        final int dst = captureAtEnd ? ((ColorValue)finalValues[index]).color : toColor;

        // Alternate bytes go into two lanes so each channel times a weight of up to 256 fits in 16
        // bits, and the high byte of each lane is the blended channel.
        int srcRB = src & 0xFF00FF;
        int srcAG = (src >> 8) & 0xFF00FF;

        int dstRB = dst & 0xFF00FF;
        int dstAG = (dst >> 8) & 0xFF00FF;

        srcRB = srcRB * alI + dstRB * al;
        srcAG = srcAG * alI + dstAG * al;

        dstRB = srcRB & ~0xFF00FF;
        dstAG = srcAG & ~0xFF00FF;

        ((ColorValue)values[index]).color = (dstRB >>> 8) | dstAG;
    }

    @Override
    public void captureStart(final Object[] values)
    {
        fromColor = ((ColorValue)values[index]).color;
    }

    public static class ColorValue implements CacheFiles.Callback
    {
        public int color;

        @Override
        public void copyFrom(final Object other)
        {
            color = ((ColorValue)other).color;
        }
    }
}
