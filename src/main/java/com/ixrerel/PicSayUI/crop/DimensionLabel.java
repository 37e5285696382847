/*
 * Label that draws a "width × height" string after its own text. Both numbers are rounded up from
 * their absolute values with a minimum of 1, and the built string is cached until setDimensions
 * changes either value.
 */
package com.ixrerel.PicSayUI.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixrerel.widget.LabelView;

public class DimensionLabel extends LabelView {
    final StringBuilder textBuilder = new StringBuilder(64);
    float width, height;
    float textWidth;
    String cachedText;

    public DimensionLabel(Context context) {
        super(context);
    }

    protected void buildLabel() {
        StringBuilder str = textBuilder;

        str.setLength(0);

        // The value is rounded up from its absolute size and at least 1: -0.3 gives 1 and 12.2
        // gives 13.
        int w = (int)Math.ceil(Math.abs(width));
        if(w < 1) w = 1;

        str.append(w);
        str.append(" \u00d7 ");

        int h = (int)Math.ceil(Math.abs(height));
        if(h < 1) h = 1;

        str.append(h);
    }

    public void setDimensions(float width, float height) {
        // Only a real change drops the cached string and invalidates, so repeated drag updates
        // with equal values cost nothing.
        if(this.width != width || this.height != height) {
            this.width = width;
            this.height = height;

            cachedText = null;
            invalidate();
        }
    }

    @Override
    public void layoutText(Paint paint, float scaleFactor) {
        this.paint = paint;

        String text = getText();
        if(text == null) {
            text = "";
        }

        // Estimate max required size
        float measuredWidth = paint.measureText(text + "9999 \u00d7 9999 ");
        positionText(paint, measuredWidth, scaleFactor);
    }

    @Override
    public void positionText(Paint paint, float measuredWidth,
            float scaleFactor) {
        super.positionText(paint, measuredWidth, scaleFactor);

        String text = getText();
        // textWidth is the x position where the dimension string starts, right after the label's
        // own text.
        textWidth = text == null ? 0 : paint.measureText(text);
    }

    protected String getDimensionText() {
        if(cachedText == null) {
            buildLabel();
            cachedText = textBuilder.toString();
        }

        return cachedText;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText(getDimensionText(), textWidth, baseline, getPaint());
    }
}
