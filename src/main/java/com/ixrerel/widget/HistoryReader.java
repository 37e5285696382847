package com.ixrerel.widget;

import app.core.ReflectBase;

/**
 * `onTouchStart` accepts by returning true; every other gesture declines by default. Subclasses
 * supply `computeScale` and `isEnabled`.
 */
public abstract class HistoryReader extends ReflectBase implements HistoryBase.TouchHandler {
   public abstract float computeScale(final HistoryBase p0, final float p1, final float p2, final float p3, final int p4);

   @Override
   public boolean onDoubleTap(final HistoryBase historyBase) {
      return false;
   }

   public abstract boolean isEnabled();

   @Override
   public boolean onFling(final HistoryBase historyBase) {
      return false;
   }

   @Override
   public boolean onLongPress(final HistoryBase historyBase) {
      return false;
   }

   @Override
   public boolean onSingleTouchEnd(final HistoryBase historyBase, final boolean b) {
      return false;
   }

   @Override
   public boolean onTouchStart(final HistoryBase historyBase) {
      return true;
   }
}
