/*
 * Renderer that draws a filter preview over a page, with an extra flag bit set in its constructor.
 * requestRender merges the active filter into the render filter while a ready secondary layer
 * exists, and otherwise re-renders the view image. onDraw always draws the base pass through
 * drawWithOverlay. When the secondary layer is ready, it then draws, inside the page transform, at
 * most one of these: the filter itself as an overlay clipped to the page, the primary bitmap, or
 * the secondary bitmap. Elements are drawn after that.
 */
package com.ixrerel.PicSayUI.Filters;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.widget.AboutPanel;

import IxraRio.AffineMatrix;
import app.view.ProgressActivity;
import app.view.Scale;

public class MaskedFilterRenderer extends FilterImageRenderer {
   public MaskedFilterRenderer(ProgressActivity activity) {
      super(activity);
      flags |= 0x80000;
   }

   @Override
   public void requestRender() {
      // This is set before branching, so every path leaves a render marked as needed.
      needsRender = true;
      FilterBase filter = this.filter;
      if (filter != null) {
         BitmapSprite layer = current().getSecondaryLayer();
         if (layer != null && layer.isReady()) {
            FilterBase renderFilter = getFilter();
            boolean merged;
            // The merge holds the filter's lock, the same lock onDraw takes while it reads the
            // filter.
            synchronized (filter) {
               merged = filter.merge(renderFilter, true);
            }
            // When merge reports false, an advance/endUpdate pair is issued on the renderer. When
            // it reports true, nothing more happens here.
            if (!merged) {
               advance();
               endUpdate();
            }
            return;
         }
      }
      renderViewImage();
   }

   @Override
   public void onPrepareDraw(AboutPanel.DrawContext context) {
      boolean dirty = ((FilterImageRenderer.RenderState) context.panel).dirty;
      // Records the opposite of dirty; bounds are recomputed only when the state is not dirty.
      wasPendingRender = !dirty;
      if (!dirty) {
         computeBounds(context);
      }
   }

   @Override
   public void onDraw(AboutPanel.DrawContext context) {
      Canvas canvas = context.canvas;
      FilterImageRenderer.RenderState state = (FilterImageRenderer.RenderState) context.panel;
      Rect srcRect = context.tempRect;
      RectF dstRect = context.tempRectF;
      Paint paint = context.paint;
      BitmapSprite primary = state.getPrimaryLayer();
      boolean hasPrimary;
      if (primary != null && primary.isReady()) {
         hasPrimary = true;
      } else {
         hasPrimary = false;
      }
      BitmapSprite secondary = state.getSecondaryLayer();
      boolean hasSecondary;
      if (secondary != null && secondary.isReady()) {
         hasSecondary = true;
      } else {
         hasSecondary = false;
      }
      // Slot 0 of the state holds the page transform. It is turned into a 3x3 matrix using
      // Scale.scale, and the result is concatenated onto the canvas only in the secondary branch
      // below.
      AffineMatrix transform = (AffineMatrix) state.copyAt(0);
      Matrix matrix = context.matrix;
      matrix.setValues(transform.toMatrix3x3(context.matrixValues, Scale.scale));
      // The base pass runs on every draw and is told whether the secondary layer is ready.
      drawWithOverlay(context, hasSecondary, primary, true);
      if (hasSecondary) {
         canvas.save();
         canvas.concat(matrix);
         if (hasSecondary) {
            if (this.filter != null) {
               synchronized (this.filter) {
                  if (this.filter.isOverlay()) {
                     if (hasPrimary) {
                        Object content = primary.getOwner();
                        // If the primary layer's owner is an instance of the same filter class and
                        // merges into it, the overlay is skipped. Because hasPrimary stays true,
                        // the primary bitmap is drawn instead.
                        if (this.filter.getClass().isInstance(content)
                              && this.filter.merge((FilterBase) content, false)) {
                           hasSecondary = false;
                        }
                     }
                     if (hasSecondary) {
                        canvas.clipRect(0.0F, 0.0F, state.pageWidth, state.pageHeight);
                        // The filter paints itself within the page bounds. Clearing both flags
                        // then skips both bitmap draws below.
                        getRenderStrategy().drawItem(canvas, -12303292, state, this.filter);
                        hasSecondary = false;
                        hasPrimary = false;
                     }
                  }
               }
            }
            if (hasPrimary) {
               // A layer with its flag bit set draws with no transfer mode; any other layer uses
               // the context's xfermode.
               paint.setXfermode(primary.hasFlagBit() ? null : context.xfermode);
               // The source rectangle is the layer's scaled size rounded to whole pixels; for
               // example, 99.6 by 50.2 becomes 100 by 50.
               srcRect.set(0, 0, Math.round(primary.getScaledWidth()), Math.round(primary.getScaledHeight()));
               canvas.drawBitmap(primary.getBitmap(), srcRect, primary.bounds.toRectF(dstRect), paint);
               // Drawing the primary layer suppresses the secondary draw, so only one bitmap is
               // drawn.
               hasSecondary = false;
            }
            if (hasSecondary) {
               paint.setXfermode(secondary.hasFlagBit() ? null : context.xfermode);
               srcRect.set(0, 0, Math.round(secondary.getScaledWidth()), Math.round(secondary.getScaledHeight()));
               canvas.drawBitmap(secondary.getBitmap(), srcRect, secondary.bounds.toRectF(dstRect), paint);
            }
         }
         canvas.restore();
      }
      // The paint is shared through the draw context, so its transfer mode and alpha are reset for
      // later users.
      paint.setXfermode(null);
      drawElements(context);
      paint.setAlpha(255);
   }
}
