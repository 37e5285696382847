/*
 * Draws the filter's overlay into the result sprite's bitmap, creating the bitmap if it is
 * missing. The canvas is mapped to image coordinates by the sprite's scale and bounds before
 * drawing.
 */
package com.ixrerel.PicSay.Tasks;

import IxraRio.CGRect;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.CanvasSprite;

/**
 * Draws the filter's overlay into the destination sprite at originX, originY.
 */
public class TranslateDrawTask extends SCImageFilter {

    
    @Override
    public void doInBackground() {
        BitmapSprite bitmap = (BitmapSprite)getResult();
        
        Bitmap outBitmap = bitmap.getBitmap();
        // ensureBitmap is tried only when there is no bitmap yet. If it also fails, the task
        // returns without calling onDone.
        if (outBitmap == null) {
            outBitmap = bitmap.ensureBitmap();
            if (outBitmap == null) return;
        }

        Canvas canvas;
        if (bitmap instanceof CanvasSprite)
            canvas = ((CanvasSprite)bitmap).getCanvas();
        else 
            canvas = new Canvas(outBitmap);
        
        // A null canvas from a CanvasSprite skips both drawing and onDone.
        if (canvas != null) {
            // save and restore stop the scale and translate from staying on a CanvasSprite's own
            // canvas after this draw.
            canvas.save();
            CGRect bnd = bitmap.bounds;
            canvas.scale(bitmap.scale, bitmap.scale);
            canvas.translate(-bnd.x, -bnd.y);

            filter.drawOverlay(canvas, originX, originY);

            canvas.restore();
            bitmap.onDone(null);
        }
    }

}
