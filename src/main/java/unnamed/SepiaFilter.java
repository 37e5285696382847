/*
 * Builds a 4 by 5 colour matrix that blends the identity with sepia weights.
 */
package unnamed;

import android.graphics.ColorMatrix;

import com.ixrerel.picsayfree.R;

/**
 * Sepia toning: level is a percent, 0 keeps the colours and 100 applies the full sepia weights.
 */
public class SepiaFilter extends ColorMatrixFilter {
    public SepiaFilter() {
        // The type packs the characters "spia" into one int.
        super(0x73706961, 0);
    }

    @Override
    public int getLevelCount() {
        return R.string.filter_sepia;
    }

    @Override
    protected void applyToMatrix(ColorMatrix matrix, float level) {
        final float b = 0.01f * level;
        // Each channel keeps a share a of itself and adds b of the sepia mix: level 50 gives a red
        // row of 0.6965, 0.3845, 0.0945; alpha and the offsets are unchanged.
        final float a = 1 - b;
        matrix.set(new float[] {
            a + 0.3930f * b, 0.769f * b, 0.1890f * b, 0, 0,
            0.3490f * b, a + 0.6860f * b, 0.1680f * b, 0, 0,
            0.2720f * b, 0.5340f * b, a + 0.1310f * b, 0, 0,
            0, 0, 0, 1, 0 });
    }
}
