/*
 * A ListView that keeps the x coordinate of the last ACTION_UP touch in the public upTouchX field,
 * then hands every event to the normal ListView handling, so callers can see where the finger was
 * lifted.
 */
package com.ixrerel.PicSayUI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class FilterListView extends ListView
{
    public float upTouchX;
    
    public FilterListView(Context context)
    {
        super(context);
    }

    public FilterListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FilterListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (ev.getAction() == MotionEvent.ACTION_UP) upTouchX = ev.getX();
        return super.onTouchEvent(ev);
    }
}
