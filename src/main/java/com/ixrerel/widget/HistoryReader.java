/*
 * Base touch handler that accepts the start of a touch and declines taps, long presses and moves
 * by default. Subclasses decide hit distance and enabled state through hitTest and isEnabled.
 */
package com.ixrerel.widget;

import app.core.ReflectBase;

public abstract class HistoryReader extends ReflectBase implements PanZoomListener.TouchHandler {
   public abstract float hitTest(final PanZoomListener p0, final float p1, final float p2, final float p3, final int p4);

   @Override
   public boolean onDoubleTap(final PanZoomListener historyBase) {
      return false;
   }

   public abstract boolean isEnabled();

   @Override
   public boolean onSingleTap(final PanZoomListener historyBase) {
      return false;
   }

   @Override
   public boolean onLongPress(final PanZoomListener historyBase) {
      return false;
   }

   @Override
   public boolean onTouchMove(final PanZoomListener historyBase, final boolean b) {
      return false;
   }

   @Override
   public boolean onTouchStart(final PanZoomListener historyBase) {
      // Returning true claims the touch so that later callbacks for the gesture arrive here.
      return true;
   }
}
