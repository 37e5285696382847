/*
 * Drag tool that moves a filter's point setting, named by centerKey. hitTest finds the point or
 * the circle around it on screen. onTouchStart saves the stored point. onTouchMove records a
 * single SCKeyPSPointAction per drag, with an axis lock chosen from the first movement that can
 * break free once the finger strays far enough. It also moves the listener's on-screen handle
 * along with the finger.
 */
package com.ixrerel.PicSayUI.Filters;

import com.ixrerel.PicSay.Action.SCKeyPSPointAction;
import com.ixrerel.PicSay.FloatPoint;
import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.widget.ImageRenderer;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.RenderSurface;
import com.ixrerel.widget.AboutPanel;
import IxraRio.CGPoint;
import app.view.Graphics;

public class PointDragTool extends DragFilterTool {

    public String centerKey = "center";

    final FloatPoint centerPoint = new FloatPoint();
    final CGPoint startPoint = new CGPoint();
    final CGPoint lastPoint = new CGPoint();

    FloatPoint offset2 = new FloatPoint();

    // -1 = vertical only, 0 = free, 1 = horizontal only
    int direction;

    @Override public float hitTest (PanZoomListener listener,
            float x, float y, float maxDistanceSq, int mode)
    {
        // Only modes 0 and 2 can hit, and only when the listener is an OrbitFilter. Mode 2 returns
        // 0 anywhere inside the drawn radius. Mode 0 returns the squared distance to the center
        // when it is within maxDistanceSq. All other cases return −1.
        if (mode == 0 || mode == 2) {
            if (!(this.listener instanceof OrbitFilter))
                return -1;

            OrbitFilter orbit = (OrbitFilter)this.listener;
            ImageRenderer panner = (ImageRenderer)((RenderSurface)
                    listener.getView()).getRenderer();
            AboutPanel transform = panner.current();
            CGPoint center = this.listener.transformPoint(
                    Graphics.tempPoint, transform);

            float dx = x - center.x;
            float dy = y - center.y;
            float distSq = dx*dx + dy*dy;

            if (mode == 2) {
                float centerRadius = orbit.getRadius(transform);
                if (distSq <= centerRadius * centerRadius)
                    return 0; // inside the circle
            }
            else {
                if (distSq <= maxDistanceSq)
                    return distSq; // touched center
            }
        }

        return -1;
    }

    @Override public boolean onTouchStart (PanZoomListener listener) {
        FilterBase filter = (FilterBase) editor.getOwnerObject();
        ImageRenderer renderer =(ImageRenderer)((RenderSurface)
                listener.getView()).getRenderer();

        // The point stored in the filter when the touch starts is the base for every later move,
        // so each move sets an absolute position rather than adding up small steps.
        centerPoint.copyFrom (filter.get(centerKey));

        if (this.listener != null) {
            AboutPanel transform = renderer.current();
            this.listener.transformPoint (startPoint, transform);
        }

        return true;
    }

    @Override public boolean onTouchMove (
            PanZoomListener listener, boolean first)
    {
        HistoryDocument editor = this.editor;
        ImageRenderer renderer = (ImageRenderer)((RenderSurface)
                listener.getView()).getRenderer();
        CGPoint position = listener.getTouchPoint();
        SCKeyPSPointAction action;

        if (first) {
            CGPoint pos = listener.getPreviousTouchPoint();
            // lastPoint starts at the touch before the first move, so deltas cover the whole drag.
            lastPoint.setFrom(pos);

            float dx = position.x - pos.x;
            float dy = position.y - pos.y;
            // The ratio |dy| / length picks the lock. For example, dx = 1 and dy = 3 give 3 /
            // 3.162 ≈ 0.949, which is above the first threshold, so the drag is vertical only. dx
            // = 3 and dy = 1 give ≈ 0.316, which is below the second threshold, so it is
            // horizontal only.
            double angle = dy / Math.sqrt (dx*dx + dy*dy);
            if (Math.abs (angle) > 0.923879532511287)
                direction = -1; // vertical only
            else if (Math.abs (angle) >= 0.38268343236509)
                direction = 0; // free
            else
                direction = 1; // horizontal only

            // The first move opens a new change and adds the one action that every later move of
            // this drag updates.
            editor.resetAndStart();

            action = (SCKeyPSPointAction)
                    new SCKeyPSPointAction().setKey(centerKey);
            editor.addChange(action);
        }
        else {
            // Later moves reuse that pending action, which is the first one in the pending list,
            // and flush it to apply the last point.
            action = (SCKeyPSPointAction) editor.getPendingList().get(0);
            editor.flushPending();
        }

        float dx = position.x - lastPoint.x;
        float dy = position.y - lastPoint.y;
        final float snapDistance = 12;

        // A locked axis ignores cross movement until it goes past 12 pixels. Then the lock is
        // released and 12 pixels of the overshoot are absorbed by lastPoint. For example, dy = 20
        // moves lastPoint.y by 12, leaving dy = 8.
        if (direction == 1) { // horizontal only
            if (Math.abs(dy) - snapDistance > 0) {
                lastPoint.y += snapDistance * Math.signum(dy);
                dy = position.y - lastPoint.y;
                direction = 0; // free
            }
            else
                dy = 0;
        }
        else if (direction == -1) { // vertical only
            if (Math.abs(dx) - snapDistance > 0) {
                lastPoint.x += snapDistance * Math.signum(dx);
                dx = position.x - lastPoint.x;
                direction = 0; // free
            }
            else
                dx = 0;
        }

        // Screen deltas are divided by the view's zoom to get content units; at zoom 2, a 30-pixel
        // drag moves the point by 15.
        float unzoom = 1 / listener.getScale();
        dx *= unzoom; dy *= unzoom;

        action.setPoint(
                centerPoint.x + dx,
                centerPoint.y + dy);

        AboutPanel transform = renderer.advance();
        tool.setUndoState(false);
        // The handles are faded in on the first move; DragFilterTool.onTouchEnd restores them.
        if (first)
            renderer.animateAlpha(1.0F, -3.0F);

        // The listener's screen handle moves from its position at touch start by the same unzoomed
        // deltas.
        if (this.listener != null)
            this.listener.scaleAt (
                    startPoint.x + dx,
                    startPoint.y + dy,
                    transform);

        renderer.endUpdate();

        return true;
    }

    @Override public boolean onTouchEnd (
            PanZoomListener listener, boolean noTouches, boolean interruption)
    {
        ImageRenderer renderer =(ImageRenderer)((RenderSurface)
                listener.getView()).getRenderer();

        return super.onTouchEnd(
                listener, noTouches, interruption);
    }
}
