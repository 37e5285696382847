/*
 * A light grey button with an optional dark caption centred near its top edge. The frame size is
 * given in dp. The caption's x position is worked out again on every draw, so the caption stays
 * centred after the view is resized.
 */
package com.ixrerel.PicSayUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import app.view.Graphics;

import com.ixrerel.widget.LabeledButton;
import com.ixrerel.widget.TintedBitmapDrawable;

public class LabelView extends LabeledButton
{
    public LabelView(Context context, int imageResource, int captionId)
    {
        // Makes a square of Graphics.baseSize with animation on and no image; the caption text
        // comes from the string resource.
        this(context, true, null, context.getString(captionId), Graphics.baseSize, Graphics.baseSize);
    }

    public LabelView(Context context, boolean animate, TintedBitmapDrawable image, String caption, float width, float height)
    {
        super(context);

        pressedScale = 0.95f;
        app.view.AbsoluteLayout.setFrameDp(this, 0, 0, width, height);
        this.animated = animate;
        setBackgroundColor(0xffcccccc);
        
        // With a null caption, no text paint or label is set up here.
        if (caption != null)
        {
            textPaint = new TextPaint(Graphics.titlePaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(0xff333333);
            textY = Graphics.padding;
            setLabel(caption);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        // The width is only known after layout, so centring the caption here follows any resize.
        textX = getWidth() * 0.5f;
        super.onDraw(canvas);
    }
}
