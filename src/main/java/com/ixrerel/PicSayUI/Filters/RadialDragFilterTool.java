/*
 * Drag handle that changes a radial filter's falloffDistance by dragging a ring drawn by a
 * SpreadRingFilter element. hitTest, which only works when the bound element is a
 * SpreadRingFilter, returns a squared distance or -1 and stores the grab point in offset.
 * onTouchStart then records the filter's center, radius and falloff, plus the grab point in
 * content space. onTouchMove scales the outer edge by the ratio of the current distance to the
 * starting distance from the center. It writes the result into one falloffDistance action per drag
 * and updates the ring's spread.
 */
package com.ixrerel.PicSayUI.Filters;

import com.ixrerel.PicSay.FloatPoint;
import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.SCKeyFloatAction;
import com.ixrerel.widget.ImageRenderer;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.AboutPanel;
import com.ixrerel.widget.RenderSurface;

import IxraRio.CGPoint;
import app.view.Graphics;

public class RadialDragFilterTool extends DragFilterTool {
   final FloatPoint dragPoint = new FloatPoint();
   final FloatPoint centerPoint = new FloatPoint();
   /**
    * This is the lower clamp for each computed falloff value, fixed per instance.
    */
   final float minValue;
   /**
    * Radius and falloff are captured at touch start so that every move in a drag scales from the
    * same starting values.
    */
   float radius;
   float falloff;

   public RadialDragFilterTool(float minValue) {
      this.minValue = minValue;
   }

   @Override
   public float hitTest(PanZoomListener gesture, float x, float y, float toleranceSquared, int mode) {
      if (this.listener instanceof SpreadRingFilter) {
         SpreadRingFilter ring = (SpreadRingFilter) this.listener;
         AboutPanel state = ((ImageRenderer) ((RenderSurface) gesture.getView()).getRenderer()).current();
         CGPoint center = this.listener.transformPoint(Graphics.tempPoint, state);
         float spread = ring.getSpread(state);
         float distance;
         // Mode 0 tests a single handle lying spread units to the right of the ring's center.
         if (mode == 0) {
            float handleX = center.x + spread;
            float handleY = center.y;
            float dx = x - handleX;
            float dy = y - handleY;
            distance = dx * dx + dy * dy;
            if (distance <= toleranceSquared) {
               offset.set(handleX, handleY);
               return distance;
            }
         } else if (mode == 1 || mode == 2) {
            float dx = x - center.x;
            float dy = y - center.y;
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            if (mode == 2) {
               if (length > ring.getRadius(state)) {
                  distance = 0.0F;
               } else {
                  distance = -1.0F;
               }
            } else {
               // For example, with spread 50 and a touch 47 from the center, delta is 3 and
               // distance is 9. That is a hit if toleranceSquared is at least 9.
               float delta = spread - length;
               distance = delta * delta;
               if (!(distance <= toleranceSquared)) {
                  distance = -1.0F;
               }
            }
            if (distance >= 0.0F) {
               // Snap the grab point onto the ring along the touch direction
               float handleX = center.x + dx / length * spread;
               float handleY = center.y + dy / length * spread;
               offset.set(handleX, handleY);
               return distance;
            }
         }
      }
      // -1 signals no hit, which is also the result when the bound element is not a
      // SpreadRingFilter.
      return -1.0F;
   }

   @Override
   public boolean onTouchStart(PanZoomListener gesture) {
      // The document's owner must be a FilterBase whose center is a FloatPoint and whose radius
      // and falloffDistance are Numbers; otherwise the casts fail.
      FilterBase filter = (FilterBase) editor.getOwnerObject();
      CGPoint point = gesture.toContentPoint(offset.x, offset.y);
      float pointX = point.x / 1.0F;
      float pointY = point.y / 1.0F;
      FloatPoint center = (FloatPoint) filter.get("center");
      centerPoint.set(center.x, center.y);
      dragPoint.set(pointX, pointY);
      radius = ((Number) filter.get("radius")).floatValue();
      falloff = ((Number) filter.get("falloffDistance")).floatValue();
      return true;
   }

   @Override
   public boolean onTouchMove(PanZoomListener gesture, boolean first) {
      HistoryDocument document = editor;
      ImageRenderer renderer = (ImageRenderer) ((RenderSurface) gesture.getView()).getRenderer();
      CGPoint location = gesture.getTouchPoint();
      SCKeyFloatAction action;
      if (first) {
         // On the first move, offset becomes the handle's position relative to the previous touch
         // point. Adding it to each later touch location keeps the handle at the same distance
         // from the finger. A new edit then starts with a single falloffDistance action.
         CGPoint translation = gesture.getPreviousTouchPoint();
         offset.x -= translation.x;
         offset.y -= translation.y;
         document.resetAndStart();
         action = SCKeyFloatAction.create("falloffDistance");
         document.addChange(action);
      } else {
         // On later moves, the action added on the first move is reused and its value is
         // overwritten.
         action = (SCKeyFloatAction) document.getCurrentItem();
         document.flushPending();
      }
      CGPoint point = gesture.toContentPoint(location.x + offset.x, location.y + offset.y);
      float pointX = point.x / 1.0F;
      float pointY = point.y / 1.0F;
      float dx = pointX - centerPoint.x;
      float dy = pointY - centerPoint.y;
      float distanceSquared = dy * dy + dx * dx;
      // A touch exactly on the center is ignored and leaves the value unchanged.
      if (distanceSquared > 0.0F) {
         // Scale the outer edge by how far the touch moved relative to where the drag started
         float outer = falloff + radius;
         float startX = dragPoint.x - centerPoint.x;
         float startY = dragPoint.y - centerPoint.y;
         float startDistance = (float) Math.sqrt(startX * startX + startY * startY);
         // For example, with radius 20, falloff 10 and a start distance of 30, moving to distance
         // 45 gives 45 / 30 * 30 - 20 = 25.
         float value = (float) Math.sqrt(distanceSquared) / startDistance * outer - radius;
         if (value < minValue) {
            value = minValue;
         }
         action.setValue(value);
         AboutPanel state = renderer.advance();
         // false is passed while the drag is still running, rather than a final commit.
         tool.setUndoState(false);
         if (first) {
            // The renderer fades in only on the first move of a drag.
            renderer.animateAlpha(1.0F, -3.0F);
         }
         if (listener instanceof SpreadRingFilter) {
            ((SpreadRingFilter) listener).setSpread(value, state);
         }
         renderer.endUpdate();
      }
      return true;
   }
}
