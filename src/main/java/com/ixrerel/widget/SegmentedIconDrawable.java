/*
 * Builds and draws a three-part icon for a segmented control. createIcon renders three five-bar
 * glyphs into one ALPHA_8 bitmap. In the glyphs, short lines sit flush left, centred or flush
 * right between full-width bars. draw cuts the bitmap into equal thirds and paints each third with
 * the tint color from the inherited state. The third whose shape number equals selected is painted
 * in 0xFF007AFF instead. setSelected changes that value and invalidates the drawable.
 */
package com.ixrerel.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import app.view.Graphics;
import app.view.Scale;
import com.ixrerel.BitmapAllocator;

public class SegmentedIconDrawable extends TintedBitmapDrawable
{
    public int selected = 0;


    public
    SegmentedIconDrawable (Resources r, int tint)
    {
        super(createIcon(r), tint);
    }


    /**
     * Draws the three segment icons side by side into an alpha bitmap.
     *
     * @return The generated icon.
     */
    private static Bitmap
    createIcon (Resources resources)
    {
        int width, height, i;
        float scale = Scale.scale;
        // Slots show shapes 1, 0 and 2 from left to right, matching the selected values that draw
        // highlights in each third.
        int[] order = { 1, 0, 2 };
        Path path = new Path();
        Canvas canvas;
        Paint paint;
        Bitmap bmp;

        // Allocate the bitmap
        width = Math.round(((18 * 3) + (24 * 2)) * scale);
        height = Math.round((16 * 3) * scale);
        // The allocator may return null, in which case no icon is drawn and draw later skips
        // painting.
        bmp = BitmapAllocator.createBitmap(width, height, true,
                Bitmap.Config.ALPHA_8);
        if (bmp != null) {
            bmp.eraseColor(0);

            canvas = new Canvas(bmp);
            canvas.scale(scale, scale);
            // The 18 dp tall glyph (five 2 dp bars with 2 dp gaps) starts 18 dp down the 48 dp
            // height.
            canvas.translate(0, 16 + 2);

            // On an ALPHA_8 bitmap only coverage is kept, so the white color only marks which
            // pixels belong to a glyph.
            paint = Graphics.shadowPaint;
            paint.setColor(0xFFFFFFFF);

            // Draw
            for (i = 0; i < 3; ++i) {
                addSegmentPath(path, order[i]);
                canvas.drawPath(path, paint);
                // Steps 42 dp per slot, placing glyphs at 0, 42 and 84 dp. Each falls inside one
                // 34 dp third (0–34, 34–68, 68–102) used by draw.
                canvas.translate(18 + 12 + 12, 0);
            }
        }

        return bmp;
    }


    private static void
    addSegmentPath (Path path, int shape)
    {
        float b = 18;
        float l;

        // Horizontal offset of the short lines
        switch (shape) {
        // Shape 1 puts the 12-wide lines at 0–12, shape 2 at 6–18, and any other value at 3–15,
        // centred in the 18-wide glyph.
        case 1:
            l = 0;
            break;
        case 2:
            l = 6;
            break;
        default:
            l = 3;
            break;
        }

        float x1 = l;
        float x2 = l + 12;
        float y = 0;

        // The caller reuses one Path, so it must be cleared before each glyph's bars are added.
        path.reset();

        path.addRect(        0, y,  b, y + 2, Path.Direction.CW);
        y += 2 + 2;
        path.addRect(x1, y, x2, y + 2, Path.Direction.CW);
        y += 2 + 2;
        path.addRect(        0, y,  b, y + 2, Path.Direction.CW);
        y += 2 + 2;
        path.addRect(x1, y, x2, y + 2, Path.Direction.CW);
        y += 2 + 2;
        path.addRect(        0, y,  b, y + 2, Path.Direction.CW);
    }


    public boolean
    setSelected (int value)
    {
        boolean changed = false;
        if (value != selected) {
            selected = value;
            invalidateSelf();
            changed = true;
        }
        // Returns true only when the selected value changed.
        return changed;
    }


    @Override
    public void
    draw (Canvas canvas)
    {
        TintedBitmapDrawable.TintedState state = this.state;
        Bitmap bmp = state.bitmap;

        if (bmp != null) {
            Paint paint = Graphics.shadowPaint;
            Rect rect = Graphics.tempRect;
            RectF rectf = Graphics.tempRectF;
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            // Integer division; any leftover pixels fall into the last slice, which ends at the
            // full width.
            int third = width / 3;

            rect.top = 0;
            rect.bottom = height;
            rectf.top = 0;
            rectf.bottom = height;

            // Draw the first icon
            rect.left = 0;
            rect.right = third;
            rectf.left = 0;
            rectf.right = third;
            paint.setColor(selected == 1 ? 0xFF007AFF : state.color);
            // Source and destination rectangles share coordinates, so the bitmap is drawn at its
            // pixel size from the canvas origin rather than scaled to the bounds. The alpha bitmap
            // is painted in the paint color.
            canvas.drawBitmap(bmp, rect, rectf, paint);

            // Draw the second icon
            rect.left = third;
            rect.right = (third + third);
            rectf.left = third;
            rectf.right = (third + third);
            paint.setColor(selected == 0 ? 0xFF007AFF : state.color);
            canvas.drawBitmap(bmp, rect, rectf, paint);

            // Draw the last icon
            rect.left = (third + third);
            rect.right = width;
            rectf.left = (third + third);
            rectf.right = width;
            paint.setColor(selected == 2 ? 0xFF007AFF : state.color);
            canvas.drawBitmap(bmp, rect, rectf, paint);
        }
    }
}
