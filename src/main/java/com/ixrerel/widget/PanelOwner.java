/*
 * Forwards touches to the nearest child view, even when the touch lands just outside that child.
 * On a down event the target is chosen, and later events go to the same target until up or cancel.
 * Each event's location is shifted into the child's coordinates and clamped onto its edge before
 * dispatch, then shifted back.
 */
package com.ixrerel.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import app.view.AbsoluteLayout;
import app.view.Graphics;
import app.view.Scale;

public class PanelOwner extends AbsoluteLayout {
    View touchTarget;
    
    public PanelOwner(final Context context) { super(context); }
    
    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        final float x = motionEvent.getX();
        final float y = motionEvent.getY();
        final int action = motionEvent.getAction();
        // Reach allowed outside a child's hit rectangle, 44 units scaled by the display scale.
        final float slop = 44.0f * Scale.scale;
        
        boolean b = true;
        View touchTarget = this.touchTarget;
        if(action == 0) {
            this.touchTarget = null;
            // Picks the child nearest to the touch point; it only becomes the target within the slop distance.
            View nearest = null;
            int nearestDistance = Integer.MAX_VALUE;
            final int childCount = this.getChildCount();
            for(int n4 = 0; n4 < childCount; ++n4) {
                final View view = this.getChildAt(n4);
                final Rect tempRect = Graphics.tempRect;
                view.getHitRect(tempRect);
                final int roundX = Math.round(x);
                // Distance from the point to the rectangle on each axis is zero when the point
                // lies within that axis's span; the squared sum is compared, so no square root is
                // needed.
                int dx = tempRect.left - roundX;
                if(dx < 0) {
                    dx = roundX - tempRect.right;
                    if(dx < 0) {
                        dx = 0;
                    }
                }
                final int roundY = Math.round(y);
                int dy = tempRect.top - roundY;
                if(dy < 0) {
                    dy = roundY - tempRect.bottom;
                    if(dy < 0) {
                        dy = 0;
                    }
                }
                final int distance = dy * dy + dx * dx;
                if(distance < nearestDistance) {
                    nearest = view;
                    nearestDistance = distance;
                    if(distance == 0) {
                        break;
                    }
                }
            }
            // Comparing squared distance to squared slop: with slop 44, a child 30 pixels to the
            // left and 30 pixels above gives 1800 < 1936, so it is chosen.
            if(nearest != null && nearestDistance < slop * slop) {
                this.touchTarget = nearest;
            }
            touchTarget = this.touchTarget;
        }
        else if(action == 1 || action == 3) {
            // Only the field is cleared here; the local copy still holds the target, so the up or
            // cancel event itself is still delivered.
            this.touchTarget = null;
        }
        if(touchTarget != null) {
            // Converts parent coordinates into the child's coordinates.
            float n10 = this.getScrollX() - touchTarget.getLeft();
            float n11 = this.getScrollY() - touchTarget.getTop();
            final Rect tempRect2 = Graphics.tempRect;
            touchTarget.getHitRect(tempRect2);
            final float n12 = tempRect2.left - x;
            if(n12 < 0.0f) {
                final float n13 = x - tempRect2.right;
                if(n13 >= 0.0f) {
                    // A point past the right edge is pulled back by up to slop plus 0.001, landing
                    // just inside the exclusive right bound. With right at 200 and x at 205 it
                    // maps to 199.999.
                    n10 -= Math.min(n13, slop) + 0.001f;
                }
            }
            else {
                // A point left of the rectangle is moved right onto the left edge: with left at
                // 100 and x at 90 the offset gains 10, so the child sees x 0.
                n10 += Math.min(n12, slop);
            }
            final float n14 = tempRect2.top - y;
            if(n14 < 0.0f) {
                final float n15 = y - tempRect2.bottom;
                if(n15 >= 0.0f) {
                    n11 -= Math.min(n15, slop) + 0.001f;
                }
            }
            else {
                n11 += Math.min(n14, slop);
            }
            // The offset is undone after dispatch because the same event object returns to the
            // caller.
            motionEvent.offsetLocation(n10, n11);
            b = touchTarget.dispatchTouchEvent(motionEvent);
            motionEvent.offsetLocation(-n10, -n11);
        }
        // With no target the event is still reported as handled.
        return b;
    }
}
