/*
 * Draws a divider on top of a slider: after the base slider paints, a translucent black rounded
 * bar is drawn spanning the track, then a one-pixel dark gray line along the bar's bottom edge,
 * inset by the corner radius.
 */
package com.ixrerel.PicSayUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.view.Graphics;
import app.view.Scale;

import com.ixrerel.widget.Slider;

public class DividerView extends Slider {
    int barHeight;
    
    public DividerView(Context context) {
        super(context);
        barHeight = Math.round(8 * Scale.scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint shadow = Graphics.shadowPaint;
        shadow.setColor(0x80000000);

        int barHeight = this.barHeight;
        float cornerRadius = barHeight >> 1;

        RectF r = Graphics.tempRectF;
        r.left   = trackStart;
        r.right  = getWidth() - trackStart;
        // Centers the bar in the height above the bottom padding, e.g. height 100, padding 20 and
        // bar 8 give top (100 - 20 - 8) / 2 = 36.
        r.top    = (getHeight() - getPaddingBottom() - barHeight) / 2;
        r.bottom = r.top + barHeight;
        canvas.drawRoundRect(r, cornerRadius, cornerRadius, shadow);

        r.left  += cornerRadius;
        r.right -= cornerRadius;
        r.top = r.bottom;
        r.bottom += 1;
        shadow.setColor(0xFF555555);
        canvas.drawRect(r, shadow);
    }

}
