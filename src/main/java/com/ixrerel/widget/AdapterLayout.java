/*
 * Implements an abstract AbsoluteLayout that shows the items of an Android Adapter and reports
 * taps on them. Subclasses build their children in onAdapterChanged. That hook runs when
 * setAdapter installs a different adapter (after all old children are removed) and again after
 * every distributeExtraSpace pass. onTouchEvent tracks one pressed child by hit rectangle and
 * moves the press as the finger slides. On ACTION_UP it calls the item click listener, using the
 * child's index as the adapter position.
 */
package com.ixrerel.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import app.view.AbsoluteLayout;
import app.view.Graphics;

public abstract class AdapterLayout extends AbsoluteLayout
{

    protected Adapter adapter;
    AdapterView.OnItemClickListener itemClickListener;
    View pressedView;


    public AdapterLayout (Context context)
    {
        super(context);
    }


    @Override
    public void
    distributeExtraSpace (int l, int t, int r, int b)
    {
        super.distributeExtraSpace(l, t, r, b);
        // Runs the subclass rebuild after every extra-space pass, not only when the adapter
        // changes.
        onAdapterChanged();
    }


    protected abstract void onAdapterChanged ();


    public Adapter
    getAdapter ()
    {
        return adapter;
    }


    @Override
    public boolean
    onTouchEvent (MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();
        int intX = (int) x;
        int intY = (int) y;
        Rect hitRect = Graphics.tempRect;
        View view = pressedView;
        int action = event.getAction();
        // Only DOWN and MOVE count as pressing. UP, CANCEL and any other action fall through with
        // view still equal to pressedView, so that child gets setPressed(false) below.
        boolean pressed = (action == MotionEvent.ACTION_DOWN ||
                action == MotionEvent.ACTION_MOVE);

        if (pressed) {
            // Find a pressed view
            if (view != null) {
                // Is the previous pressed view still valid?
                view.getHitRect(hitRect);
                // The press stays on the same child as long as the finger stays inside its
                // rectangle, which skips a scan of all children.
                if (!hitRect.contains(intX, intY))
                    view = null;
            }

            if (view == null) {
                // Loop through the children
                int count = getChildCount();
                // Children are tested in child order and the first hit wins, so where rectangles
                // overlap the lower index takes the press.
                for (int i = 0; i < count; ++i) {
                    View child = getChildAt(i);
                    child.getHitRect(hitRect);
                    if (hitRect.contains(intX, intY)) {
                        view = child;
                        break;
                    }
                }
            }

            // Release the old view
            if (view != pressedView) {
                if (pressedView != null) {
                    pressedView.setPressed(false);
                }
                pressedView = view;
            }
        }

        // Dispatch the view
        if (view != null) {
            // Applied on every event: true keeps the child pressed during DOWN and MOVE, false
            // releases it on UP.
            view.setPressed(pressed);
            // Raise a click event
            if (action == MotionEvent.ACTION_UP) {
                if (itemClickListener != null) {
                    // The child index doubles as the adapter position, so children must be added
                    // in adapter order for the item id to match.
                    int index = indexOfChild(view);
                    long id = adapter.getItemId(index);
                    itemClickListener.onItemClick(null, view, index, id);
                }
            }
        }
        // Consumes every event so the layout keeps receiving the rest of the gesture.
        return true;
    }


    public void
    setAdapter (Adapter value)
    {
        // Setting the same adapter again does nothing. Otherwise old children are removed before
        // the subclass rebuilds from the new adapter.
        if (adapter != value) {
            removeAllViews();
            adapter = value;
            onAdapterChanged();
        }
    }


    public void
    setOnItemClickListener (AdapterView.OnItemClickListener listener)
    {
        itemClickListener = listener;
    }

}
