/*
 * Bitmap sprite drawn into through a Canvas that is created lazily over the bitmap from
 * ensureBitmap. begin and end nest a pause counter, and isReady reports false while the counter is
 * above zero. Resizing to dimensions the bitmap no longer matches drops the bitmap, canvas and
 * cache, so the next getCanvas allocates at the new size.
 */
package com.ixrerel.Shared;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import IxraRio.CGSize;

import com.ixrerel.Shared.Contracts.Batchable;

import java.util.ArrayList;

public class CanvasSprite extends BitmapSprite implements Batchable {
    
    public CanvasSprite() {
        
    }
    
    public void begin() {
        pauseDepth += 1;
        // Starting a batch clears pending state when the pending count is at least 1.
        if (pendingCount.get() >= 1)
            clearPending();
    }

    public void end() {
        pauseDepth -= 1;
    }
    
    public void updateSize(final float newWidth, final float newHeight) {
        // Check for change
        if ((width != newWidth) || (height != newHeight)) {
            super.updateSize(newWidth, newHeight);
            // Update bitmap accordingly
            if ((bitmap != null) && !((bitmap.getWidth() == (int) newWidth) &&
                    (bitmap.getHeight() == (int) newHeight))) {
                bitmap = null;
                canvas = null;
                cache = null;
            }
        }
    }
    
    public boolean isReady() {
        return (pauseDepth == 0) && super.isReady();
    }
    
    public Canvas getCanvas() {
        if (canvas == null) {
            final Bitmap bitmap = ensureBitmap();
            if (bitmap != null)
                canvas = new Canvas(bitmap);
        }
        return canvas;
    }
    
    protected Canvas  canvas;
    int     pauseDepth; 

    public static final ArrayList<CanvasSprite> registry = new ArrayList<CanvasSprite>(4);
    public static final ArrayList<CanvasSprite> dirtyList = new ArrayList<CanvasSprite>(4);
    public static final CGSize lock = new CGSize();
}
