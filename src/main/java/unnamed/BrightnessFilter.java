/*
 * Brightness variant of the contrast filter: the level becomes the additive offset of the red,
 * green and blue rows of a 4x5 colour matrix.
 */
package unnamed;

import android.graphics.ColorMatrix;

import com.ixrerel.picsayfree.R;

public class BrightnessFilter extends ContrastFilter {

  public BrightnessFilter() {
    super(1651665255, 0);
  }

  @Override
  public int getLevelCount() {
    return R.string.filter_brightness;
  }

  @Override
  protected void applyToMatrix(ColorMatrix colorMatrix, float offset) {
    float[] matrix = matrix3;
    matrix[4] = offset;
    matrix[9] = offset;
    matrix[14] = offset;
    colorMatrix.set(matrix);
  }
}
