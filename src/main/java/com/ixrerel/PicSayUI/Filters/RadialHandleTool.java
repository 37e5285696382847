/*
 * Drag tool for an orbit-style filter with a center, a radius and, where the filter has one, an
 * angle. hitTest finds either the angle handle or the radius ring and stores the touched screen
 * point in offset. onTouchStart saves the filter's center, radius and angle. onTouchMove waits for
 * 12 pixels of movement, then chooses an angle or radius drag from the drag direction, and may add
 * an angle drag to a radius drag later. Each move writes SCKeyFloatAction values and updates the
 * OrbitFilter's screen handles.
 */
package com.ixrerel.PicSayUI.Filters;

import com.ixrerel.PicSay.FloatPoint;
import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.SCKeyFloatAction;
import com.ixrerel.widget.ImageRenderer;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.RenderSurface;
import com.ixrerel.widget.AboutPanel;
import IxraRio.CGPoint;
import app.view.Graphics;

public class RadialHandleTool extends DragFilterTool {

    boolean draggingRadius;
    boolean draggingAngle;

    SCKeyFloatAction angleAction;
    SCKeyFloatAction radiusAction;

    float startAngle;
    float radius;

    /**
     * dragVector keeps the first decisive movement. dragOrigin is the screen point that later
     * movements are measured from. centerPoint is the touched handle in content units.
     * centerOffset is the filter's center. angleTarget is the content point that angle changes are
     * measured against.
     */
    final CGPoint dragVector = new CGPoint();
    final CGPoint dragOrigin = new CGPoint();
    final FloatPoint centerPoint = new FloatPoint();
    final FloatPoint angleTarget = new FloatPoint();
    final FloatPoint centerOffset = new FloatPoint();

    /**
     * Set to false for good once the filter has no numeric angle, after which angle drags are
     * never chosen.
     */
    boolean angleSupported = true;

    @Override public float hitTest (PanZoomListener listener,
            float x, float y, float maxDistanceSq, int which)
    {
        if (this.listener instanceof OrbitFilter) {
            OrbitFilter orbit = (OrbitFilter)this.listener;
            ImageRenderer panner = (ImageRenderer)((RenderSurface)
                    listener.getView()).getRenderer();
            AboutPanel transform = panner.current();
            CGPoint center = this.listener.transformPoint(
                    Graphics.tempPoint, transform);
            float distance = orbit.getRadius(transform);

            float dx, dy, distSq;

            if (which == 0) { // angle handle
                double angle = Math.toRadians(
                        orbit.getAngle(transform));

                // The angle handle sits on the circle at (−sin a, cos a) times the radius from the
                // center. Angle 0 puts it at (cx, cy + r), and angle 90 puts it at (cx − r, cy).
                float targetX = center.x - (float)Math.sin(angle) * distance;
                float targetY = center.y + (float)Math.cos(angle) * distance;

                dx = x - targetX;
                dy = y - targetY;

                if ((distSq = dx*dx + dy*dy) <= maxDistanceSq) {
                    offset.set(targetX, targetY);
                    return distSq;
                }
            }
            else if (which == 1) { // radius handle
                dx = x - center.x;
                dy = y - center.y;
                float d = (float)Math.sqrt(dx*dx + dy*dy);

                // For the radius handle, the score is the squared gap between the touch and the
                // ring. offset becomes the nearest point on the ring along the line from the
                // center to the touch.
                distSq = (distance - d)*(distance - d);

                if (distSq <= maxDistanceSq) {
                    float targetX = dx / d * distance + center.x;
                    float targetY = center.y + distance * (dy / d);

                    offset.set(targetX, targetY);
                    return distSq;
                }
            }
        }

        return -1;
    }

    @Override public boolean onTouchStart (PanZoomListener listener) {
        FilterBase filter = (FilterBase) editor.getOwnerObject();
        // offset holds the handle's screen point from hitTest; it is converted to content units to
        // give the starting handle point.
        CGPoint position = listener.toContentPoint(offset.x, offset.y);

        float x = position.x / 1.0f;
        float y = position.y / 1.0f;

        FloatPoint center = (FloatPoint) filter.get("center");
        centerOffset.set(center.x, center.y);
        centerPoint.set(x, y);

        // save the drag origin
        dragOrigin.setFrom(listener.getTouchPoint());

        // the angle is measured against the touched point
        angleTarget.set(centerPoint.x, centerPoint.y);

        // no action yet
        draggingRadius = false;
        draggingAngle = false;

        // also copy original radius and angle
        radius = ((Number) filter.get("radius")).floatValue();

        if (angleSupported) {
            Object angle = filter.get("angle");
            // The assignment inside the condition disables angle support for this tool when the
            // filter's "angle" is not a Number.
            if ((angleSupported = (angle instanceof Number))) {
                startAngle = ((Number)angle).floatValue();
            }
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

        // once the touch has moved far enough, decide whether it drags the angle or the radius
        if (!draggingRadius && !draggingAngle) {
            float dx = position.x - dragOrigin.x;
            float dy = position.y - dragOrigin.y;
            float dragDistance = (float) Math.sqrt(dx*dx + dy*dy);
            // No change is recorded until the finger has moved at least 12 pixels from where it
            // went down.
            if (dragDistance >= 12) {
                CGPoint pos = listener.getPreviousTouchPoint();
                // offset changes from the handle's absolute screen point to the handle's offset
                // from the previous touch, so position + offset follows the handle as the finger
                // moves.
                offset.x -= pos.x;
                offset.y -= pos.y;
                dragOrigin.setFrom(pos);

                dragVector.x = dx;
                dragVector.y = dy;

                editor.resetAndStart();
                float centerDX = centerPoint.x - centerOffset.x;
                float centerDY = centerPoint.y - centerOffset.y;
                // This is the cosine between the drag and the line from the center to the handle.
                // Moving across that line (|cos| below 0.707) drags the angle; moving along it
                // drags the radius. With the handle 100 pixels right of the center, a drag of (0,
                // 12) gives 0, so the angle is dragged; a drag of (12, 0) gives 1, so the radius
                // is dragged.
                float centerDragDot = (dx*centerDX + dy*centerDY) /
                        (dragDistance * (float) Math.sqrt(
                                centerDX*centerDX + centerDY*centerDY));

                if (angleSupported && centerDragDot >= -0.707f && centerDragDot < .707f) {
                    draggingAngle = true;
                    angleAction = SCKeyFloatAction.create("angle");
                    editor.addChange(angleAction);
                }
                else {
                    draggingRadius = true;
                    radiusAction = SCKeyFloatAction.create("radius");
                    editor.addChange(radiusAction);
                }
            }
        }
        else {
            // Every move after the mode is chosen applies the pending actions before they are
            // updated below.
            editor.flushPending();

            // A radius drag that turns away from its first direction by the same cosine test also
            // starts an angle drag, measured from the handle's position at that moment. Otherwise
            // dragOrigin follows the previous touch, so the test keeps looking at recent movement.
            if (draggingRadius && !draggingAngle && angleSupported) {
                // check if the user is dragging at an angle
                float dx = position.x - dragOrigin.x;
                float dy = position.y - dragOrigin.y;
                float dragDistance = (float) Math.sqrt(dx*dx + dy*dy);
                if (dragDistance > 12) {
                    CGPoint pos = listener.getPreviousTouchPoint();
                    float angleX = dragVector.x;
                    float angleY = dragVector.y;
                    float dot = (dx*angleX + dy*angleY) / (dragDistance * (float)Math.sqrt(angleX*angleX + angleY*angleY));

                    if (dot >= -0.707f && dot < .707f) {
                        draggingAngle = true;
                        CGPoint targetAngle = listener.toContentPoint(
                                pos.x + offset.x, pos.y + offset.y);
                        angleTarget.set(targetAngle.x / 1.0f, targetAngle.y / 1.0f);

                        angleAction = SCKeyFloatAction.create("angle");
                        editor.addChange(angleAction);
                    }
                    else {
                        dragOrigin.setFrom(pos);
                    }
                }
            }
        }

        if (draggingRadius || draggingAngle) {
            CGPoint center = listener.toContentPoint(
                    position.x + offset.x, position.y + offset.y);

            float x = center.x / 1.0f;
            float y = center.y / 1.0f;

            float dx = x - centerOffset.x;
            float dy = y - centerOffset.y;
            float targetRadSq = dx*dx + dy*dy;

            // A handle exactly on the center has no direction or distance, so the move is ignored.
            if (targetRadSq <= 0)
                return true; // too close

            float angle = 0;
            // During an angle-only drag the radius stays at its starting value, and setRadius
            // below gets that value.
            float targetRadius = this.radius;

            // affect radius, angle or both at the same time
            if (draggingAngle) {
                float targetDX = angleTarget.x - centerOffset.x;
                float targetDY = angleTarget.y - centerOffset.y;
                double angle0 = Math.atan2(dy, dx);
                double angle1 = Math.atan2(targetDY, targetDX);
                double delta;
                // The difference angle1 − angle0 is wrapped into about ±π before being subtracted
                // from startAngle in degrees. A target at 0 and a handle at 90 degrees give
                // startAngle + 90. A target at 170 and a handle at −170 give startAngle + 20
                // rather than a jump of 340.
                if (angle1 < angle0)
                    delta = angle1 - angle0 + Math.PI;
                else
                    delta = -(Math.PI - (angle1 - angle0));

                angle = (float) -Math.toDegrees(delta > 0 ?
                        -(Math.PI - delta) : delta + Math.PI) + startAngle;
                angleAction.setValue(angle);
            }

            if (draggingRadius) {
                dx = centerPoint.x - centerOffset.x;
                dy = centerPoint.y - centerOffset.y;
                float distance = (float)Math.sqrt(dx*dx + dy*dy);
                // The radius scales with the handle's distance from the center compared with its
                // distance at touch start. A handle that started 50 units out, with radius 0.5,
                // and is now 75 units out gives 0.75.
                targetRadius =
                        (float)Math.sqrt(targetRadSq) / distance * radius;

                radiusAction.setValue(targetRadius);
            }

            AboutPanel transform = renderer.advance();
            tool.setUndoState(false);

            if (this.listener instanceof OrbitFilter) {
                OrbitFilter d = (OrbitFilter) this.listener;

                d.setRadius(targetRadius, transform);

                if (draggingAngle)
                    d.setAngle(angle, transform);
            }

            renderer.endUpdate();
        }

        return true;
    }

    @Override public boolean onTouchEnd (
            PanZoomListener listener, boolean noTouches, boolean interruption)
    {
        // The second argument passed on is whether a radius or angle drag was chosen, instead of
        // the noTouches value that was received.
        return super.onTouchEnd(
                listener, draggingRadius || draggingAngle, interruption);
    }
}
