/*
 * Draws a color swatch: it fills its bounds with the opaque tint color, draws the source bitmap
 * over it at an alpha taken from the tint, and then multiplies the overlay bitmap over the result.
 * Keeping a copy of the bounds lets the fill and the overlay use the current rectangle.
 */
package com.ixrerel.PicSayUI.Legacy;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import app.view.Graphics;

public class TintedBitmapDrawable extends BitmapDrawable {
    /**
     * An ARGB color whose RGB is always drawn opaque; its alpha byte controls how much the source
     * bitmap shows through, inverted.
     */
    public int tint;

    Rect bounds = new Rect();
    Bitmap overlay;
    Paint overlayPaint;

    public TintedBitmapDrawable(Resources resources, Bitmap source, Bitmap bitmap) {
        super(resources, source);
        overlay = bitmap;
        if (overlay != null) {
            overlayPaint = new Paint();
            // MULTIPLY darkens the tinted area with the overlay's shading rather than covering it.
            overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            if (Graphics.supportsLayers) {
                overlayPaint.setFilterBitmap(true);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipRect(bounds);
        // The alpha is forced to 0xFF so that the fill is always solid, whatever the tint's alpha.
        canvas.drawColor(0xFF000000 | tint);

        canvas.restore();

        // Inverting the alpha byte means tint alpha 0xFF gives 0 (source skipped), 0x00 gives 255
        // and 0x80 gives 127. setAlpha leaves this value on the drawable after the call.
        int alpha = (~tint) >>> 24;
        if (alpha > 0) {
            setAlpha(alpha);
            super.draw(canvas);
        }

        if (overlay != null) {
            canvas.drawBitmap(overlay, null, bounds, overlayPaint);
        }
    }

    /**
     * Ensure the clipping bounds are updated when bounds changes.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Copied into this drawable's own Rect so that draw can clip and scale to it without
        // querying getBounds.
        this.bounds.set(bounds);
    }
}
