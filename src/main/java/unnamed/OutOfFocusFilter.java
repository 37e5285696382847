/*
 * Draws the bitmap, then draws a second copy shifted diagonally by blurRadius through bitmapPaint.
 * onActivated sets that paint to half alpha with SRC_ATOP, so the copy lands only on existing
 * pixels. blurRadius is value times scale, where scale is the shorter side over 320: a 640x960
 * bitmap gives scale 2, so value 10 shifts the copy by 20 px.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.ixrerel.picsayfree.R;

public class OutOfFocusFilter extends HistoryFilter {
    float blurRadius;
    int width, height;
    float scale;

    public OutOfFocusFilter() {
        super(1868984163, 0x20);
    }

    @Override
    public int getLevelCount() {
        return R.string.filter_outoffocus;
    }

    @Override
    public void drawFilter(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        // The clip is set after the first draw, so it limits only the shifted copy to the bitmap's
        // width and height.
        canvas.clipRect(0, 0, width, height);
        canvas.drawBitmap(bitmap, blurRadius, blurRadius, bitmapPaint);
        canvas.restore();
    }

    @Override
    public void applyFilter() {
        beginDraw(false, true, true).drawBitmap(bitmap, blurRadius, blurRadius, bitmapPaint);
        releaseBitmaps();
    }

    @Override
    public void onValueChanged() {
        // scale is 0 until onVisibilityChanged has run, so a value applied before then yields a
        // blurRadius of 0.
        blurRadius = value * scale;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();

        if (width < height) {
            this.scale = width / 320f;
        }
        else {
            this.scale = height / 320f;
        }

        super.onVisibilityChanged(visible);
    }

    @Override
    public void onActivated(boolean fromUser) {
        Paint paint = bitmapPaint;
        paint.setAlpha(128);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
    }

    @Override
    public float getMaxValue() {
        return 30;
    }

    @Override
    public float getMinValue() {
        return -30;
    }
}
