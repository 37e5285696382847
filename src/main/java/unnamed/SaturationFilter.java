/*
 * Changes saturation by level percent. Level 0 gives factor 1, unchanged. Level -100 gives 0,
 * greyscale. Level +50 gives 1.5.
 */
package unnamed;

import android.graphics.ColorMatrix;

import com.ixrerel.picsayfree.R;

public class SaturationFilter extends ColorMatrixFilter {
    public SaturationFilter() {
        super(0x73617475, 0);
    }

    @Override
    public int getLevelCount() {
        return R.string.filter_saturation;
    }

    @Override
    protected void applyToMatrix(ColorMatrix matrix, float level) {
        matrix.setSaturation(1.0f + 0.01f * level);
    }
}
