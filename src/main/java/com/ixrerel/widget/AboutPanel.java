/*
 * Holds the animated state of one panel and the elements drawn from it. Each slot index has a
 * target value in states, a displayed value in copies and an optional Animation2. Setters change
 * states, and tick moves copies toward them. Slots 0 to 3 hold a matrix and three floats, and slot
 * 2 starts at 1. A reference count raised by enter and lowered by exit or unref triggers release
 * when it reaches zero, and TaskList keeps two of these panels and copies one into the other with
 * copyFrom.
 */
package com.ixrerel.widget;

import IxraRio.AffineMatrix;
import IxraRio.Animation2;
import IxraRio.CGPoint;
import IxraRio.CGRect;
import IxraRio.CGSize;
import IxraRio.FloatAnimation;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.view.View;

import com.ixrerel.Shared.Contracts;
import app.core.CacheFiles.Callback;
import app.core.ReflectBase;

import java.util.concurrent.atomic.AtomicInteger;

public class AboutPanel implements Callback, Contracts.Scoped {
   /** Marks an object that a render surface may report to. */
   public interface Listener {
   }

   /**
    * Per-frame drawing state passed from RenderSurface through TaskList to each Element.
    * HistoryWriter.drawFrame resets clip, canvas, time and drawn each frame, and the remaining
    * objects are scratch storage reused from frame to frame.
    */
   public static final class DrawContext {
      public final Rect clip = new Rect();
      public final RectF tempRectF;
      public final Paint paint;
      public final CGPoint point;
      public final CGSize size;
      public final Matrix matrix = new Matrix();
      public final float[] matrixValues = new float[9];
      public Canvas canvas;
      public View view;
      public TaskList<? extends AboutPanel> taskList;
      public final CGRect bounds;
      public final Rect tempRect = new Rect();
      public AboutPanel panel;
      /**
       * Dash pattern of 10 units on and 10 units off, with no phase offset.
       */
      public final DashPathEffect dashEffect = new DashPathEffect(new float[]{10.0F, 10.0F}, 0.0F);
      public long time;

      public final Paint strokePaint = new Paint();
      
      public final Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
      
      public boolean drawn = false;

      public DrawContext() {
         // Flag 1 is Paint.ANTI_ALIAS_FLAG, and the stroke style below makes shapes drawn with
         // this paint outlined unless a caller changes the style.
         this.paint = new Paint(1);
         this.tempRectF = new RectF();
         this.point = new CGPoint();
         this.bounds = new CGRect();
         this.size = new CGSize();
         this.paint.setStyle(Paint.Style.STROKE);
      }
   }

   /**
    * Displayed values, one per slot and written by tick; TaskList assigns the same array to both
    * of its panels, so they share it.
    */
   public Callback[] copies;
   /**
    * Each element owns size() consecutive entries of values, starting at the offset that offsetOf
    * returns for it.
    */
   public Element[] elements;
   public float[] values;
   /**
    * Raised by enter and lowered by exit and unref; release runs when it drops to zero.
    */
   final AtomicInteger refCount = new AtomicInteger();
    public final Callback[] states;
   public final Animation2[] animations;
   
   /**
    * The slots are filled at indices 0 to 3 directly, so a positive slotCount must be at least 4.
    */
   public AboutPanel() {
      final int life = this.slotCount();
      if(life > 0) {
         this.states = new Callback[life];
         this.animations = new Animation2[life];
         this.states[0] = new AffineMatrix();
         this.states[1] = new FloatAnimation.FloatValue();
         final FloatAnimation.FloatValue opacity = new FloatAnimation.FloatValue();
         opacity.value = 1.0F;
         this.states[2] = opacity;
         this.states[3] = new FloatAnimation.FloatValue();
      } else {
         this.copies = null;
         this.states = null;
         this.animations = null;
      }
   }

   /**
    * Sums the sizes of the elements before e: with sizes 2 and 3 the second element's offset is 2.
    * If e is absent, the result is the total size of all elements.
    */
   public int offsetOf(final Element e) {
      int offset = 0;
      for(final Element e2 : this.elements) {
         if(e2 == e) {
            return offset;
         }
         offset += e2.size();
      }
      return offset;
   }

   /**
    * Any running animation on the index is cancelled first, so its completion runs; passing null
    * only cancels.
    */
   public void setAnimation(final Animation2 l, final int n2) {
      this.cancelAnimation(n2);
      if(l != null) {
         l.setIndex(n2);
         this.animations[n2] = l;
      }
   }

   @Override
   public void copyFrom(final Object o) {
      final AboutPanel aboutPanel = (AboutPanel)o;
      final Callback[] states = ((AboutPanel) o).states;
      if(states != null) {
         for(int length = states.length, i = 0; i < length; ++i) {
            if(states[i] != null) {
               this.states[i].copyFrom(states[i]);
            }
         }
         System.arraycopy(((AboutPanel) o).animations, 0, this.animations, 0, this.animations.length);
      }
      this.elements = aboutPanel.elements;
      if(this.elements != null) {
         final float[] values = aboutPanel.values;
         final int length2 = values.length;
         if(this.values == null || this.values.length != length2) {
            this.values = new float[length2];
         }
         System.arraycopy(values, 0, this.values, 0, values.length);
      }
   }

   /**
    * Returns true while at least one slot still has an animation after this step, which tells
    * HistoryWriter to schedule another frame.
    */
   public boolean tick(final long n) {
      boolean b = false;
      final Animation2[] animations = this.animations;
      int length;
      if(this.animations != null) {
         length = this.animations.length;
      } else {
         length = 0;
      }
      if(length > 0) {
         // Counts the slots still animating; finished and idle slots decrement it.
         int n2 = length;
         for(int i = 0; i < length; ++i) {
            final Animation2 l = animations[i];
            if(l != null) {
               // A true result means the animation finished, so it is removed before its
               // completion runs.
               if(l.step(n, this.copies, this.states)) {
                  --n2;
                  animations[i] = null;
                  l.runCompletion();
               }
            } else {
               --n2;
               // With no animation the displayed value snaps to the target.
               this.copies[i].copyFrom(this.states[i]);
            }
         }
         if(n2 != 0) {
            b = true;
         }
      }
      return b;
   }

   /**
    * Returns the target value; copyAt returns the displayed one.
    */
   public Object valueAt(final int n) {
      return this.states[n];
   }

   /**
    * Overwrites the target matrix in place without starting or cancelling an animation on slot 0.
    */
   public void setMatrix(final AffineMatrix affineMatrix) {
      final AffineMatrix affineMatrix2 = (AffineMatrix)this.states[0];
      affineMatrix2.copyFrom((Object)affineMatrix);
      if(this.animations[0] != null) {
         ;
      }
   }

   public int slotCount() {
      return 4;
   }

   public Object copyAt(final int n) {
      return this.copies[n];
   }

   public Animation2 getAnimation(final int n) {
      return this.animations[n];
   }

   /**
    * The slot is cleared before the completion runs, so a completion that starts a new animation
    * on the same index keeps it.
    */
   public void cancelAnimation(final int index) {
      final Animation2 animation2 = this.animations[index];
      if(animation2 != null) {
         this.animations[index] = null;
         animation2.runCompletion();
      }
   }

   public void unref() {
      // On the last reference, release is found by name through ReflectBase and invoked rather
      // than called directly.
      if(this.refCount.decrementAndGet() == 0) {
         ReflectBase.invoke(this, ReflectBase.findMethod(this, "release"), false, new Object[0]);
      }
   }

   /**
    * Releases only when this is the sole remaining reference, and leaves the count unchanged;
    * TaskList.advance calls it on the panel it switches away from.
    */
   public void releaseIfLast() {
      if(this.refCount.get() == 1) {
         this.release();
      }
   }

   @Override
   public void enter() {
      this.refCount.incrementAndGet();
   }

   @Override
   public void exit() {
      if(this.refCount.decrementAndGet() == 0) {
         this.release();
      }
   }

   /**
    * Empty hook that runs when the reference count reaches zero.
    */
   public void release() {
   }
}
