/*
 * Tool entry that shows an object renderer as its preview. createProxyEffect draws the Drawable2
 * into a new square bitmap, and getObjectId reports the renderer's id. The title is always the
 * object effects string.
 */
package com.ixrerel.PicSayUI.Filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import app.view.Graphics;
import app.view.Scale;
import com.ixrerel.BitmapAllocator;
import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.picsayfree.R;

public class IconThumbnailFilter extends FilterToolBase {

    public Drawable2 renderer;

    public IconThumbnailFilter (Drawable2 renderer) {
        this.renderer = renderer;
    }

    @Override public Object createProxyEffect (BitmapSprite engine, TimImageProxy proxy) {

        // The preview is 48 units on a side, scaled to pixels; at a scale of 2.0 this gives a 96 ×
        // 96 bitmap.
        int previewSize = Math.round(48.0f * Scale.scale);

        Bitmap bitmap = BitmapAllocator.createBitmap(previewSize, previewSize, true);
        // If allocation fails, null is returned with nothing drawn.
        if (bitmap != null) {
            bitmap.eraseColor(0);

            Canvas canvas = new Canvas(bitmap);

            // This sets SRC transfer mode on the shared Graphics.fillPaint, and the mode stays set
            // on that shared paint after this method returns.
            Graphics.fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            // Any failure while drawing is ignored, so the caller still gets the bitmap in
            // whatever state the drawing left it.
            try {
                renderer.drawWithAlpha(canvas, Scale.scale);
            } catch (Throwable e) {
            }
        }

        return bitmap;
    }

    @Override public int getTitleResId () {
        return R.string.object_effects;
    }

    public int getObjectId () {
        return renderer.id;
    }
}
