/*
 * An invisible drawable that draws nothing and is fully transparent, but reports the intrinsic
 * width and height given at construction, so it can take up a fixed amount of layout space.
 */
package com.ixrerel.PicSayUI.Legacy;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class FixedSizeDrawable extends Drawable {
    private final int width;
    private final int height;

    public FixedSizeDrawable(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void draw(Canvas canvas) {
        /* do nothing */
    }

    @Override
    public int getIntrinsicHeight() {
        // Both intrinsic sizes come straight from the constructor; any value, including zero, is
        // returned unchanged.
        return height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    @Override
    public void setAlpha(int alpha) {
        /* do nothing */
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        /* do nothing */
    }
}
