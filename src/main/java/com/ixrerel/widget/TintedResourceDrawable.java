/*
 * A tinted bitmap drawable that tracks the selected view state.
 */
package com.ixrerel.widget;

import android.content.res.Resources;

public class TintedResourceDrawable extends TintedBitmapDrawable {
   public TintedResourceDrawable(final Resources resources, final int n, final int n2, final int n3, final int n4) {
      super(resources, n, n2, n3, n4);
   }

   @Override
   public boolean isStateful() {
      return true;
   }

   /**
    * Scans the state set for state_selected and returns true only when the selection changed,
    * which tells the framework to redraw.
    */
   @Override
   protected boolean onStateChange(final int[] array) {
      final int length = array.length;
      boolean selected = false;
      boolean selected1 = false;
      for(int i = 0; i < length; ++i) {
         if(array[i] == android.R.attr.state_selected) {
            selected1 = true;
            break;
         }
      }
      if(this.state.selected != selected1) {
         this.state.selected = selected1;
         selected = true;
      }
      return selected;
   }
}
