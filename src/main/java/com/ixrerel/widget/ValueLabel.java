/*
 * Label that shows a float value as whole-number text and can resize itself to fit whenever the
 * value changes.
 */
package com.ixrerel.widget;

import android.content.Context;

public class ValueLabel extends LabelView implements MenuPanel {
   protected boolean sizeToFit;
   protected float value;

   public ValueLabel(final Context context) {
      super(context);
   }

   public float getValue() {
      return this.value;
   }

   @Override
    public String getText() {
      // The cast truncates toward zero: 3.9 shows as 3 and -2.7 as -2.
      return String.valueOf((int)this.value);
   }

   public void setSizeToFit(final boolean sizeToFit) {
      this.sizeToFit = sizeToFit;
      if(this.sizeToFit) {
         this.fitToText();
      }
   }

   @Override
    public void setValue(final float value) {
      // An equal value causes no refit or invalidation.
      if(this.value != value) {
         this.value = value;
         if(this.sizeToFit) {
            this.fitToText();
         }
         this.invalidate();
      }
   }
}
