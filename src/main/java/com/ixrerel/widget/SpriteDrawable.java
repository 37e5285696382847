/*
 * Draws a BitmapSprite as a Drawable. setSprite takes the intrinsic size from the sprite's owning
 * LayoutItem or from the sprite itself, and builds a matrix that scales the bitmap by the inverse
 * of the sprite's scale and centres it in that box. draw paints through that matrix with this
 * drawable's alpha, or fills a placeholder rectangle when no usable bitmap exists.
 */
package com.ixrerel.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.LayoutItem;
import app.view.Graphics;

public class SpriteDrawable extends Drawable {
   BitmapSprite sprite;
   int intrinsicHeight;
   int intrinsicWidth;
   int alpha;
   final Matrix matrix;

   public SpriteDrawable(final BitmapSprite sprite) {
      this.alpha = 255;
      this.matrix = new Matrix();
      this.setSprite(sprite);
   }

   public void draw(final Canvas canvas) {
      final BitmapSprite sprite = this.sprite;
      if(sprite != null) {
         final Bitmap bitmap = sprite.getBitmap();
         // A missing or recycled bitmap is replaced by an opaque white rectangle of the intrinsic
         // size.
         if(bitmap == null || bitmap.isRecycled()) {
            final Paint shadowPaint = Graphics.shadowPaint;
            shadowPaint.setColor(-1);
            canvas.drawRect(0.0f, 0.0f, this.intrinsicWidth, this.intrinsicHeight, shadowPaint);
         }
         else {
            final Paint fillPaint = Graphics.fillPaint;
            fillPaint.setAlpha(this.alpha);
            canvas.drawBitmap(bitmap, this.matrix, fillPaint);
            // fillPaint is shared through Graphics, so its alpha is restored after use.
            fillPaint.setAlpha(255);
         }
      }
   }

   public int getIntrinsicHeight() {
      return this.intrinsicHeight;
   }

   public int getIntrinsicWidth() {
      return this.intrinsicWidth;
   }

   public int getOpacity() {
      return -1;
   }

   /**
    * Stored and applied only when draw runs; no invalidation happens here.
    */
   public void setAlpha(final int alpha) {
      this.alpha = alpha;
   }

   public void setColorFilter(final ColorFilter colorFilter) {
   }

   /**
    * Passing the current sprite does nothing; a null sprite leaves both intrinsic sizes at -1.
    */
   public void setSprite(final BitmapSprite sprite) {
      if(sprite != this.sprite) {
         this.intrinsicHeight = (this.intrinsicWidth = -1);
         this.sprite = sprite;
         if(this.sprite != null) {
            final Object item = this.sprite.getOwner();
            float width;
            float n;
            if(item instanceof LayoutItem) {
               final LayoutItem layoutItem = (LayoutItem)item;
               width = layoutItem.width;
               n = layoutItem.height;
            }
            else {
               width = this.sprite.width;
               n = this.sprite.height;
            }
            this.intrinsicWidth = (int)width;
            this.intrinsicHeight = (int)n;
            // The sprite's bitmap is in scaled pixels, so drawing it at 1/scale maps it back to
            // layout units.
            final float n2 = 1.0f / this.sprite.scale;
            this.matrix.setScale(n2, n2);
            final Bitmap bitmap = this.sprite.getBitmap();
            if(bitmap != null) {
               // The centring offset is in bitmap pixels before scaling. With width 50, scale 2
               // and a 90-pixel bitmap, (100 - 90) / 2 = 5 pixels becomes 2.5 units; no offset is
               // applied when the bitmap is absent at this point.
               this.matrix.preTranslate((width / n2 - bitmap.getWidth()) / 2.0f, (n / n2 - bitmap.getHeight()) / 2.0f);
            }
         }
         this.invalidateSelf();
      }
   }
}
