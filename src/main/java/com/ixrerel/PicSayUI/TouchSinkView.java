/*
 * An absolute layout whose touch handler claims every event, so touches reaching it are not passed
 * to views behind it.
 */
package com.ixrerel.PicSayUI;

import android.content.Context;
import android.view.MotionEvent;

import app.view.AbsoluteLayout;

public class TouchSinkView extends AbsoluteLayout {

    public TouchSinkView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

}
