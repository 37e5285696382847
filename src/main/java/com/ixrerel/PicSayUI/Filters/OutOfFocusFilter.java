/*
 * Gives an amount-driven double-image effect. The image is drawn once at full opacity and again at
 * half opacity, shifted diagonally. createProxyEffect bakes this into a preview bitmap with a
 * fixed 2-pixel shift scaled by Scale.scale. drawItem repeats it live on the renderer's secondary
 * layer, shifting by the filter's effective amount from a slider running -30 to 30 in steps of 1.
 * onHide sets the ScaleFilter's scale from the image's shorter side.
 */
package com.ixrerel.PicSayUI.Filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ixrerel.BitmapAllocator;
import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSay.Filters.ScaleFilter;
import com.ixrerel.PicSayUI.SignedValueLabel;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.picsayfree.R;
import com.ixrerel.widget.ImageRenderer;
import com.ixrerel.widget.Slider;
import com.ixrerel.widget.ValueLabel;

import app.view.Graphics;
import app.view.Scale;

public class OutOfFocusFilter extends AmountFilter {

    /**
     * The rectangles and the paint are reused by every drawItem call instead of being allocated
     * per frame.
     */
    final Rect sourceRect = new Rect();
    final RectF destRect = new RectF();
    Paint paint = null;


    @Override
    public FilterBase createFilter()
    {
        return new ScaleFilter();
    }

    @Override
    public int getTitleResId()
    {
        return R.string.filter_outoffocus;
    }

    @Override
    public boolean hasFilter() {
        return true;
    }

    @Override
    public Object createProxyEffect(BitmapSprite source, TimImageProxy imageProxy) {

        // Draw the image, then a half-transparent copy of it slightly offset on top.
        Bitmap bitmap = source.getBitmap();
        Bitmap proxy = BitmapAllocator.createBitmap(bitmap.getWidth(), bitmap.getHeight(), source.hasFlagBit());
        // If the allocator returns no bitmap, nothing is drawn and null is returned as the effect.
        if (proxy != null) {
            Canvas c = new Canvas(proxy);
            Paint paint = Graphics.fillPaint;
            // SRC mode writes the first copy's pixels outright. The mode is cleared straight after
            // so the shifted copy blends normally; because fillPaint is shared, its alpha is also
            // put back to 255 afterwards.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            c.drawBitmap(bitmap, 0, 0, paint);
            paint.setXfermode(null);

            // Draw the second copy, only slightly offset.
            final int offset = Math.round(2f * Scale.scale);

            paint.setAlpha(128);
            c.drawBitmap(bitmap, offset, offset, paint);
            paint.setAlpha(255);
        }
        return proxy;
    }

    @Override
    ValueLabel createValueLink(Context context) {
        return new SignedValueLabel(context, true, false);
    }

    @Override
    public void drawItem(
            Canvas canvas,
            int itemWidth, ImageRenderer.RenderState item,
            FilterBase filter)
    {

        BitmapSprite materialObj = ((FilterImageRenderer.RenderState) item).getSecondaryLayer();
        // Nothing is drawn until the secondary layer exists and reports ready.
        if (materialObj != null && materialObj.isReady())
        {
            Bitmap bitmap = materialObj.getBitmap();

            // By default, draw at 100%.
            Paint paint = this.paint;
            if (paint == null) {
                paint = this.paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            }

            // Get the source and dest rect of the paint.
            Rect sourceRect = this.sourceRect;
            RectF destRect = materialObj.bounds.toRectF(this.destRect);
            // The source rectangle covers the layer's scaled size, rounded to whole pixels.
            sourceRect.set(0, 0, Math.round(materialObj.getScaledWidth()), Math.round(materialObj.getScaledHeight()));

            // Draw the image normally.
            paint.setAlpha(255);
            canvas.drawBitmap(bitmap, sourceRect, destRect, paint);

            // Offset and draw again at half opacity.
            float offset = filter.getEffectiveAmount();
            // save and restore keep the translation limited to the half-opacity copy.
            canvas.save();
            canvas.translate(offset, offset);

            paint.setAlpha(128);
            canvas.drawBitmap(bitmap, sourceRect, destRect, paint);
            canvas.restore();
        }
    }

    @Override
    public boolean isDismissOnTouch() {
        return true;
    }

    @Override
    Slider createSlider()
    {
        Slider slider = super.createSlider();

        // -30, 30
        slider.setMinimumValue(-30f);
        slider.setMaximumValue(30f);
        slider.setIncrement(1f);

        return slider;
    }

    @Override
    public void onHide() {
        // Scale the effect to the shorter side of the image.
        LayoutItem item = getHostPanel().getSourceProxy();

        // The shorter side divided by 320: a 640x480 image gives 480 / 320 = 1.5.
        float currentArea = item.width < item.height ? item.width : item.height;
        float scale = currentArea / 320f;

        ScaleFilter filter = (ScaleFilter)getFilter();
        filter.scale = scale;
    }
}
