/*
 * Base class for the items a panel draws. size() gives how many floats the element owns in the
 * panel's values array, and the draw methods receive that offset. transformOut maps a point
 * through the element's own transformPoint and then through the panel's displayed matrix.
 */
package com.ixrerel.widget;

import IxraRio.AffineMatrix;
import IxraRio.CGPoint;
import IxraRio.CGRect;

import com.ixrerel.widget.AboutPanel.DrawContext;

public abstract class Element {
   public final CGRect bounds;
   public int kind;

   public Element() {
      this.bounds = new CGRect();
   }

   /**
    * Zero by default, so an element claims no entries in the values array.
    */
   public int size() {
      return 0;
   }

   public CGPoint transformPoint(final CGPoint result, final AboutPanel aboutPanel) {
      return result;
   }

   public void scaleAt(final float n, final float n2, final AboutPanel aboutPanel) {
   }

   public void drawAt(final DrawContext drawContext, final int n) {
   }

   public abstract void draw(final DrawContext p0, final int p1, final int p2, final int p3);

   /**
    * Uses copyAt(0), the displayed matrix, rather than the target, so the point follows the
    * animation as currently drawn.
    */
   public CGPoint transformOut(final CGPoint result, final AboutPanel aboutPanel) {
      this.transformPoint(result, aboutPanel);
      final AffineMatrix affineMatrix = (AffineMatrix)aboutPanel.copyAt(0);
      CGPoint.transform(result, result.x, result.y, affineMatrix);
      return result;
   }
}
