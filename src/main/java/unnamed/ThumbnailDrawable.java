/*
 * Drawable that shows a CurveLayer's picture or bitmap as a 42-pixel thumbnail, scaled so the
 * larger of posX and posY fits 42 and centred in whatever bounds it gets. The layer's color
 * matrix, if any, goes into paint, which only the bitmap draw uses.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ThumbnailDrawable extends Drawable {
    private Picture picture;
    private Bitmap bitmap;
    Paint paint;
    float scale;
    int scaledWidth;
    int scaledHeight;
    int offsetX;
    int offsetY;
    
    public ThumbnailDrawable(CurveLayer layer, int width, int height) {
        float filterWidth = layer.posX;
        float filterHeight = layer.posY;
        // Example: posX 200 and posY 100 give scale 0.21 and a 42x21 scaled size.
        scale = (filterWidth > filterHeight)?
            42.0f / filterWidth : 42.0f / filterHeight;
        scaledWidth = (int)(filterWidth * scale);
        scaledHeight = (int)(filterHeight * scale);
        
        picture = layer.picture;
        bitmap = layer.bitmap;
        if (layer.colorMatrix != null) {
            paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(layer.colorMatrix));
        }
    }
    
    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        if (picture != null)
            canvas.drawPicture(picture);
        else if (bitmap != null)
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        canvas.restore();
    }
    
    @Override
    public int getIntrinsicHeight() {
        return 42;
    }
    
    @Override
    public int getIntrinsicWidth() {
        return 42;
    }
    
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
    
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Centres the scaled image; for the 42x21 example in 42x42 bounds, offsetY is (42 - 21) /
        // 2 = 10.
        offsetX = (bounds.width() - scaledWidth) / 2;
        offsetY = (bounds.height() - scaledHeight) / 2;
    }
    
    @Override
    public void setAlpha(int alpha) {}
    
    @Override
    public void setColorFilter(ColorFilter cf) {}
    
    @Override
    public void setDither(boolean dither) {}
    
    @Override
    public void setFilterBitmap(boolean filter) {
        // Filtering matters only when the bitmap is drawn, since a picture takes precedence and is
        // drawn without paint.
        if (picture == null && bitmap != null) {
            if (filter) {
                if (paint == null)
                    paint = new Paint();
                paint.setFilterBitmap(true);
            } else if (paint != null)
                paint.setFilterBitmap(false);
        }
    }
}
