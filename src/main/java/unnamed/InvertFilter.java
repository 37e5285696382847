/*
 * Toggle filter that draws the bitmap with red, green and blue inverted while alpha is kept. The
 * color matrix is installed on the bitmap paint whenever visibility changes, and after a reset it
 * is kept only if the item is checked. Both constructors always add flag 0x20.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import com.ixrerel.picsayfree.R;

public class InvertFilter
	extends ToggleItem
{
	ColorMatrixColorFilter colorFilter;
	ColorMatrix colorMatrix = new ColorMatrix();

	public InvertFilter()
	{
		this('i' << 24 | 'n' << 16 | 'v' << 8 | 't', 0x20);
	}

	public InvertFilter(int type, int flags)
	{
		super(type, flags | 0x20);
	}

	@Override
	public int getLevelCount()
	{
		return R.string.filter_invert;
	}

	@Override
	public void drawFilter(Canvas g)
	{
		g.save();
		g.concat(matrix);
		g.drawBitmap(bitmap, 0, 0, bitmapPaint);
		g.restore();
	}

	public void setInvertMatrix(ColorMatrix colorMatrix)
	{
		// Each color channel becomes 255 minus itself, so a red of 200 turns into 55.
		colorMatrix.set(new float[] {
			-1, 0, 0, 0, 255,
			0, -1, 0, 0, 255,
			0, 0, -1, 0, 255,
			0, 0, 0, 1, 0
		});
	}

	@Override
	public void onVisibilityChanged(boolean show)
	{
		setInvertMatrix(colorMatrix);
		bitmapPaint.setColorFilter(colorFilter = new ColorMatrixColorFilter(colorMatrix));
		super.onVisibilityChanged(show);
	}

	@Override
	public void resetToOriginal()
	{
		super.resetToOriginal();
		bitmapPaint.setColorFilter(checked ? colorFilter : null);
	}

	@Override
	public ColorMatrix getColorMatrix()
	{
		return colorMatrix;
	}
}
