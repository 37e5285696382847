/*
 * Keeps two panels of the same AboutPanel type and selects the current one by the low bit of
 * active. Every change goes through advance, which may switch slots and copy the old state across,
 * and is closed by endUpdate, which can ask the surface to redraw. setElements, animateScale and
 * animateAlpha follow this pattern. computeBounds and drawElements walk the elements of the
 * DrawContext's panel during drawing. Flag bit 0x200000 marks the list as active and holds one
 * reference on each slot; bit 0x1000000 requests redraws.
 */
package com.ixrerel.widget;

import IxraRio.Animation2;
import IxraRio.CGRect;
import IxraRio.CGSize;
import IxraRio.FloatAnimation;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.ixrerel.widget.AboutPanel.DrawContext;
import app.core.CacheFiles.Callback;
import app.core.GenericArray;
import app.core.ReflectBase;
import app.view.ProgressActivity;

import java.lang.reflect.Method;

public abstract class TaskList<T extends AboutPanel> extends ReflectBase {
   public int active;
   /**
    * Nesting depth of advance calls not yet closed by endUpdate.
    */
   protected volatile int busy;
   protected int background = -12303292;
   RenderSurface surface;
   public final AboutPanel[] slots;
   /**
    * advance sets active to lastIndex + 1, so the parity of lastIndex picks the slot written next.
    */
   public int lastIndex;

   public int flags;
   int stepCount;
   /**
    * True means drawElements must position elements through drawAt itself; computeBounds clears it
    * when it has already done so for the frame.
    */
   boolean firstDraw = true;
   public boolean dirty;
   private final ProgressActivity host;
   public final CGSize size = new CGSize();
   Runnable pendingAction;
   public Method method;

   protected TaskList(final ProgressActivity host, final AboutPanel panel0) {
      this.slots = new AboutPanel[2];
      this.host = host;
      this.slots[0] = panel0;
      try {
         // Slot 1 is created through the panel's no-argument constructor and starts as a copy of
         // slot 0. Any exception is caught here, leaving slots[1] and copies unset.
         final AboutPanel slot1 = (AboutPanel)panel0.getClass().newInstance();
         slot1.copyFrom(panel0);
         this.slots[1] = slot1;
         final Callback[] states = panel0.states;
         if(states != null) {
            final int length = states.length;
            final Callback[] copies = new Callback[length];
            // Each target state is cloned into a new object of the same class to form the
            // displayed values. A failing constructor leaves a null entry, and a failing copyFrom
            // keeps the fresh object's defaults.
            for(int i = 0; i < length; ++i) {
               final Callback copyState = states[i];
               Callback copyState2;
               if(copyState != null) {
                  try {
                     copyState2 = (Callback)copyState.getClass().newInstance();
                     try {
                        copyState2.copyFrom(copyState);
                     }
                     catch(Exception ex3) {
                     }
                  }
                  catch(Exception ex2) {
                     copyState2 = null;
                  }
               }
               else {
                  copyState2 = null;
               }
               copies[i] = copyState2;
            }
            // Both slots share one displayed array, so animation progress is not lost when the
            // slots switch.
            panel0.copies = copies;
            slot1.copies = copies;
         }
      }
      catch(Exception ex) {
      }
   }
   
   /**
    * Runs only while active, and clears the field first so the action can set a new pending
    * action.
    */
   public void runPendingAction() {
      final Runnable pendingAction = this.pendingAction;
      if(pendingAction != null && this.isRunning()) {
         this.pendingAction = null;
         pendingAction.run();
      }
   }

   @SuppressWarnings("unchecked")
   public T current() {
      // The low bit of active picks slot 0 or 1.
      return (T)this.slots[this.active & 1];
   }

   // Nested updates keep writing to the slot in use; the outermost one switches slots and carries the previous state over.
   @SuppressWarnings("unchecked")
   public T advance() {
      AboutPanel aboutPanel;
      // With lastIndex 0 and active 0, the outermost call sets active to 1, copies slot 0 into
      // slot 1 and releases slot 0 if it holds the last reference. If lastIndex has not changed,
      // active stays the same and no copy happens.
      if(++this.busy > 1) {
         aboutPanel = this.slots[this.active & 1];
      } else {
         final int active = this.active;
         ++this.stepCount;
         this.active = this.lastIndex + 1;
         aboutPanel = this.slots[this.active & 0x1];
         if(active != this.active && active >= 0) {
            final AboutPanel aboutPanel2 = this.slots[active & 1];
            aboutPanel.copyFrom(aboutPanel2);
            aboutPanel2.releaseIfLast();
         }
      }
      return (T) aboutPanel;
   }

   /**
    * Must follow each advance. The redraw request is sent only when the outermost update closes
    * and flag 0x1000000 is set.
    */
   public void endUpdate() {
      --this.busy;
      if(this.busy == 0 && (this.flags & 0x1000000) != 0x0) {
         this.surface.redrawIfReady();
      }
   }

   /**
    * Undoes activate: clears the active bit and drops one reference from each slot, which may
    * release it.
    */
   public void detachSlots() {
      if((this.flags & 0x200000) != 0x0) {
         this.flags &= 0xFFDFFFFF;
         for(int length = this.slots.length, i = 0; i < length; ++i) {
            this.slots[i].exit();
         }
      }
   }

   public View getSurface() {
      return this.surface;
   }

   public int getBackground() {
      return this.background;
   }

   public CGSize getSize() {
      return this.size;
   }

   public boolean hasAlpha() {
      return false;
   }

   /**
    * Reads the target in slot 2, the value being animated toward, not the value currently shown.
    */
   public float getScale() {
      return ((FloatAnimation.FloatValue)this.current().valueAt(2)).value;
   }

   /**
    * Reads slot 3's target value, the opacity that the elements fade to.
    */
   public float getTargetAlpha() {
      return ((FloatAnimation.FloatValue)this.current().valueAt(3)).value;
   }

   protected void onSizeChanged(final float n, final float n2, final float n3, final float n4) {
   }

   /**
    * Replaces the element list in the advanced slot. Values of elements present both before and
    * after are kept at their new offsets, and all other values start at zero; an empty or null
    * list clears the elements and leaves values untouched.
    */
   public void setElements(final GenericArray<Element> list) {
      final T advance = this.advance();
      int n;
      if(list == null) {
         n = 0;
      } else {
         n = list.size();
      }
      if(n == 0) {
         advance.elements = null;
      }
      else {
         final Element[] elements = advance.elements;
         boolean b2 = false;
         // b2 becomes true when any element of the new list also appears in the old array.
         if(elements != null) {
            for(final Element element : list) {
               for(final Element previous : elements) {
                  if(previous == element) {
                     b2 = true;
                     break;
                  }
               }
               if(b2) {
                  break;
               }
            }
         }
         final Element[] elements3 = new Element[n];
         int n2 = 0;
         for(int j = 0; j < n; ++j) {
            elements3[j] = list.get(j);
            n2 += elements3[j].size();
         }
         advance.elements = elements3;
         final float[] oldValues = advance.values;
         float[] values;
         // On overlap a new array is required, because zeroing the old one would destroy the
         // values still to be copied; otherwise an array of the right length is reused.
         if(oldValues == null || b2 || oldValues.length != n2) {
            values = (advance.values = new float[n2]);
         }
         else {
            values = oldValues;
         }
         for(int k = 0; k < n2; ++k) {
            values[k] = 0.0f;
         }
         // Elements that were already present keep their values at their new offsets.
         if(b2) {
            // Old A (size 2) and B (size 3) with values a0 a1 b0 b1 b2, replaced by B and C (size
            // 1), gives b0 b1 b2 0: B's old offset 2 maps to its new offset 0.
            for(int n3 = 0, l = 0; l < n; ++l) {
               final Element element2 = list.get(l);
               final int n4 = element2.size();
               int n5 = 0;
               for(final Element previous : elements) {
                  if(previous == element2) {
                     for(int n7 = 0; n7 < n4; ++n7) {
                        values[n7 + n3] = oldValues[n7 + n5];
                     }
                  }
                  n5 += previous.size();
               }
               n3 += n4;
            }
         }
      }
      this.endUpdate();
   }

   /**
    * Detaching also clears the redraw request bit; attaching runs onAttach before activate, so
    * onActivate sees the new surface.
    */
   public void setSurface(final RenderSurface surface) {
      if(this.surface != surface) {
         this.surface = surface;
         if(surface == null) {
            this.flags &= 0xFEFFFFFF;
            this.onDetach();
         }
         else {
            this.onAttach();
            this.activate();
         }
      }
   }

   public void onActivate() {
   }

   public void setRedrawFlag(final boolean b) {
      // 16777216 is bit 0x1000000, the bit that endUpdate checks.
      this.flags = (0xFEFFFFFF & this.flags | (b ? 16777216 : 0));
   }

   public void setSize(final float n, final float n2) {
      final float size = this.size.width;
      final float size2 = this.size.height;
      if(size != n || size2 != n2) {
         this.size.set(n, n2);
         // onSizeChanged receives the new width and height followed by the old ones.
         this.onSizeChanged(n, n2, size, size2);
      }
   }

   public abstract void onDraw(final DrawContext p0);

   public void setPendingAction(final Runnable pendingAction) {
      this.pendingAction = pendingAction;
   }

   /**
    * Durations below zero are codes. -3 means the default of 0.25, -1 sets the target and leaves
    * any animation alone, -2 applies the change at once, and zero or less cancels the animation so
    * the displayed value snaps on the next tick.
    */
   public void animateScale(final float n, float n2) {
      final T aboutPanel = this.current();
      if(n2 == -3.0f) {
         n2 = 0.25f;
      }
      Animation2 animation2;
      // An unchanged target is left alone unless a running animation should get a different
      // duration.
      if(n == ((FloatAnimation.FloatValue)aboutPanel.valueAt(2)).value) {
         animation2 = aboutPanel.getAnimation(2);
         if(animation2 == null || n2 == -1.0f || n2 == -2.0f || n2 == animation2.getDuration()) {
            return;
         }
      }
      else if(n2 == -2.0f) {
         n2 = 0.0f;
      }
      final T advance = this.advance();
      ((FloatAnimation.FloatValue)advance.valueAt(2)).value = n;
      if(n2 != -1.0f) {
         if(n2 <= 0.0f) {
            advance.cancelAnimation(2);
         }
         else {
            (animation2 = new FloatAnimation(n)).setDuration(n2);
            advance.setAnimation(animation2, 2);
         }
      }
      this.endUpdate();
   }

   public void setBackground(final int background) {
      if(this.background != background) {
         this.background = background;
      }
   }

   /**
    * Runs only when the clip is non-empty. For each element it unions the element's bounds before
    * and after drawAt, so both the old and new areas are covered, then grows the clip by the
    * rounded-out result. A width of zero marks a bounds rectangle as empty.
    */
   public void computeBounds(final DrawContext drawContext) {
      final Rect clip = drawContext.clip;
      final AboutPanel panel = drawContext.panel;
      if(!clip.isEmpty()) {
         this.firstDraw = false;
         final Rect tempRect = drawContext.tempRect;
         final RectF tempRectF = drawContext.tempRectF;
         if(panel.elements != null) {
            final CGRect bounds = drawContext.bounds;
            bounds.width = 0.0f;
            int length = 0;
            for(Element fromElement : panel.elements) {
               final CGRect bounds2 = fromElement.bounds;
               if(bounds2.width > 0.0f) {
                  if(bounds.width > 0.0f) {
                     bounds.unionWith(bounds2.x, bounds2.y, bounds2.width, bounds2.height);
                  }
                  else {
                     bounds.copyFrom((Object)bounds2);
                  }
               }
               fromElement.drawAt(drawContext, length);
               if(bounds2.width > 0.0f) {
                  if(bounds.width > 0.0f) {
                     bounds.unionWith(bounds2.x, bounds2.y, bounds2.width, bounds2.height);
                  }
                  else {
                     bounds.copyFrom((Object)bounds2);
                  }
               }
               length += fromElement.size();
            }
            if(bounds.width > 0.0f) {
               bounds.toRectF(tempRectF);
               tempRectF.roundOut(tempRect);
               if(clip.isEmpty()) {
                  clip.set(tempRect);
               }
               else {
                  clip.union(tempRect);
               }
            }
         }
      }
   }

   /**
    * Same duration codes as animateScale. For the default code, fading to 0 waits 0.5 and lasts
    * 0.5, while any other target lasts 0.25 with no delay.
    */
   public void animateAlpha(final float n, float n2) {
      final T aboutPanel = this.current();
      float n3 = 0.0f;
      float n4 = n2;
      if(n2 == -3.0f) {
         if(n == 0.0f) {
            n3 = 0.5f;
            n4 = 0.5f;
         }
         else {
            n3 = 0.0f;
            n4 = 0.25f;
         }
      }
      Animation2 animation2 = null;
      if(n == ((FloatAnimation.FloatValue)aboutPanel.valueAt(3)).value) {
         animation2 = aboutPanel.getAnimation(3);
         if(animation2 == null || n4 == -1.0f || n4 == -2.0f || n4 == animation2.getDuration()) {
            return;
         }
      }
      else if(n4 == -2.0f) {
         n4 = 0.0f;
      }
      final T advance = this.advance();
      ((FloatAnimation.FloatValue)advance.valueAt(3)).value = n;
      if(n4 != -1.0f) {
         if(n4 <= 0.0f) {
            advance.cancelAnimation(3);
         }
         else {
            (animation2 = new FloatAnimation(n)).setDuration(n4);
            animation2.setDelay(n3);
            advance.setAnimation(animation2, 3);
         }
      }
      this.endUpdate();
   }

   public void drawElements(final DrawContext drawContext) {
      final AboutPanel panel = drawContext.panel;
      if(panel.elements != null) {
         // Displayed slot 2 and slot 3 values become 0 to 255 integers: 0.5 × 255 = 127.5 rounds
         // to 128.
         final int round = Math.round(((FloatAnimation.FloatValue)panel.copyAt(2)).value * 255.0f);
         final int round2 = Math.round(((FloatAnimation.FloatValue)panel.copyAt(3)).value * 255.0f);
         int i = 0;
         for(final Element element : panel.elements) {
            // Skips positioning when computeBounds already called drawAt this frame.
            if(this.firstDraw) {
               element.drawAt(drawContext, i);
            }
            element.draw(drawContext, i, round, round2);
            i += element.size();
         }
      }
      // Reset so the next frame positions elements here unless computeBounds runs first.
      this.firstDraw = true;
   }

   /**
    * Same bit as isActive: running means activate has been called without a later detachSlots.
    */
   public boolean isRunning() {
      return (this.flags & 0x200000) != 0x0;
   }

   public boolean isActive() {
      return (this.flags & 0x200000) != 0x0;
   }

   protected void onAttach() {
   }

   protected void onDetach() {
   }

   public ProgressActivity getOwner() {
      return this.host;
   }

   /**
    * Runs once until detachSlots clears the bit; it takes one reference on each slot and then
    * calls onActivate.
    */
   public void activate() {
      if((this.flags & 0x200000) == 0x0) {
         this.flags |= 0x200000;
         for(int length = this.slots.length, i = 0; i < length; ++i) {
            this.slots[i].enter();
         }
         this.onActivate();
      }
   }

   public void onPrepareDraw(final DrawContext drawContext) {
   }
}
