/*
 * Builds a color matrix that scales RGB around mid-grey by a percentage level and leaves alpha
 * unchanged.
 */
package unnamed;

import android.graphics.ColorMatrix;

import com.ixrerel.picsayfree.R;

/**
 * Contrast filter.
 *
 */
public class ContrastFilter extends ColorMatrixFilter {
  float[] matrix3 = {1,0,0,0,0,0,1,0,0,0,0,0,1,0,0,0,0,0,1,0};
  
  public ContrastFilter()
  {
    super(1668247156, 0);
  }
  
  public ContrastFilter(int id, int max)
  {
    super(id, max);
  }
  
  @Override
  public int getLevelCount()
  {
    return R.string.filter_contrast;
  }

  @Override
  protected void applyToMatrix(ColorMatrix mat, float level)
  {
    // Level 50 gives scale 1.5 and translate (-0.75 + 0.5) * 255 = -63.75, so 127.5 maps to
    // 127.5*1.5 - 63.75 = 127.5; level 0 leaves the matrix as identity.
    float scale = 1.0f + level * 0.01f;
    float translate = (-0.5f * scale + 0.5f) * 255f;
    matrix3[0] = scale;
    matrix3[6] = scale;
    matrix3[12] = scale;
    matrix3[4] = translate;
    matrix3[9] = translate;
    matrix3[14] = translate;
    mat.set(matrix3);
  }
}
