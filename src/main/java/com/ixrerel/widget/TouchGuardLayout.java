/*
 * Container layout for a ScreenStack that decides for each gesture whether touches reach its
 * children, based on the stack's 0x200 idle bit; its rootController must be a ScreenStack.
 */
package com.ixrerel.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.view.AbsoluteLayout;
import app.view.Graphics;
import app.view.ViewController;

public class TouchGuardLayout extends AbsoluteLayout
{
    /**
     * Set when a down event arrives mid-transition; the rest of that gesture is then swallowed
     * until the next down.
     */
    boolean ignoreTouch;

    public TouchGuardLayout(Context context) {
        super(context);
    }

    
    @Override
    public boolean dispatchTouchEvent(final MotionEvent motionEvent) {
        // Non-down events are dispatched only when their gesture was accepted; otherwise they are
        // reported as handled.
        boolean handled = this.ignoreTouch;
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Touches only start while no transition is running.
            if ((((ScreenStack)this.rootController).flags & 0x200) != 0) {
                this.ignoreTouch = false;
                final ScreenStack screenStack = (ScreenStack)this.rootController;
                final ViewController topScreen = screenStack.getTopScreen();
                // A down outside the top popover's hit rectangle dismisses it with animation, but
                // the event still goes to the children.
                if (topScreen instanceof Popover) {
                    final int x = (int)motionEvent.getX();
                    final int y = (int)motionEvent.getY();
                    final Rect tempRect = Graphics.tempRect;

                    final Popover popover = (Popover)topScreen;
                    final ViewGroup documents = popover.getDocuments();
                    documents.getHitRect(tempRect);
                    if (!tempRect.contains(x, y)) {
                        // A touch outside the popover dismisses it.
                        popover.dismissPopoverAnimated(true);
                    }

                    handled = super.dispatchTouchEvent(motionEvent);
                }
                else {
                    handled = super.dispatchTouchEvent(motionEvent);
                }
            } else {
                this.ignoreTouch = true;
                handled = true;
            }
        }
        else if (!handled) {
            handled = super.dispatchTouchEvent(motionEvent);
        }
        return handled;
    }

}
