/*
 * Darkens everything outside a circle: the view rectangle and a circle around the center handle
 * form one path, filled black at an alpha set by value (0..100). The path is drawn on screen in
 * drawFilter and onto the image in applyFilter.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.ixrerel.picsayfree.R;

public class SpotlightFilter extends HandleOverlay  {
	
	Path spotlightPath = new Path();
	
	SpotlightFilter() {
		super(1936748404, 32);
		centerX = 0.5f;
		centerY = 0.5f;
		radius = 0.4f;
		rotation = 0;
		value = 75;
	}

	@Override
	public void applyFilter() {
		beginDraw(false, true, true).drawPath(spotlightPath, bitmapPaint);
		releaseBitmaps();
	}
	
	@Override
	protected void onValueChanged() {
        // The rectangle and circle wind in opposite directions, so under the default winding fill
        // the circle stays unfilled. The alpha is value scaled to 0..255, so the default of 75
        // gives 191.
        spotlightPath.rewind();
        spotlightPath.addRect(0, 0, viewWidth, viewHeight, Path.Direction.CCW);
        spotlightPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
        bitmapPaint.setAlpha((int) (value * 2.55f));
		super.onValueChanged();
	}
	
	@Override
	public int getLevelCount() {
		return R.string.filter_spotlight;
	}

    @Override
    public void drawFilter(Canvas canvas) {
        canvas.save();

        canvas.concat(matrix);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        if (value != 0) {
            canvas.clipRect(0, 0, viewWidth, viewHeight);
            canvas.drawPath(spotlightPath, bitmapPaint);
        }

        super.drawFilter(canvas);
    }

	@Override
	public void onActivated(boolean firstTime) {
		bitmapPaint.setColor(0xff000000);
		// SRC_ATOP paints only where the destination already has pixels, so transparent areas stay
		// transparent.
		bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		bitmapPaint.setAntiAlias(true);
		super.onActivated(firstTime);
	}
	
	@Override
	public float getMaxValue() {
		return 100;
	}
	
	@Override
	public float getMinValue() {
		return 0;
	}
		
	@Override
	public String getLabel() {
		int val = AppHelpers.floatToFixed(value);
		return (val == 0) ? "" : String.valueOf(val);
	}
}
