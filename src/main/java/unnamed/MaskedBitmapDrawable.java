/*
 * A bitmap drawable tinted by `color`. Each draw first fills the bounds with the colour made
 * opaque. It then draws the bitmap with an alpha of 255 minus the colour's alpha byte. Finally, if
 * a mask was given, it multiplies the mask over the same bounds.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;

public class MaskedBitmapDrawable extends BitmapDrawable {
    Bitmap mask;
    Paint maskPaint;
    public int color;
    Rect clipBounds = new Rect();
    
    public MaskedBitmapDrawable(Bitmap bitmap, Bitmap mask) {
        super(bitmap);
        this.mask = mask;
        if (mask != null) {
            maskPaint = new Paint();
            // Only a drawable built with a mask gets maskPaint, and draw checks mask before using
            // it.
            Xfermode avgA = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
            maskPaint.setXfermode(avgA);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipRect(clipBounds);
        canvas.drawColor(0xFF000000 | color);
        canvas.restore();
        
        // This works out to 255 minus the alpha byte, even when the shift sign-extends. Alpha 0x00
        // draws the bitmap fully, 0x40 draws it at 0xBF, and 0xFF skips it.
        int a = ~ (color >> 24) & 0xFF;
        if (a > 0) {
            setAlpha(a);
            super.draw(canvas);
        }
        
        if (mask != null) {
            canvas.drawBitmap(mask, null, clipBounds, maskPaint);
        }
    }
    
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The bounds are cached so draw can clip the fill and scale the mask to them.
        clipBounds.set(bounds);
    }
}
