/*
 * A layout that consumes every touch reaching its own handler, framed at the top left with zero
 * width and a height of Graphics.baseSize times Scale.scale, rounded to pixels; getBaseHeight
 * returns the unscaled size.
 */
package com.ixrerel.PicSayUI;

import android.content.Context;
import android.view.MotionEvent;

import app.view.AbsoluteLayout;
import app.view.Graphics;
import app.view.Scale;

public class TouchBlockerView extends AbsoluteLayout {

    public TouchBlockerView(Context context) {
        super(context);
        
        float baseHeight = Graphics.baseSize * Scale.scale;
        int pixelHeight = Math.round(0.0f + baseHeight);
        AbsoluteLayout.setFrame(this, 0.0f, 0.0f, 0, pixelHeight).setGravity(34);
    }

    public float getBaseHeight() {
        float baseSize = Graphics.baseSize;
        return baseSize;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

}
