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

/**
 * Renderer that draws the primary layer, then either the filter overlay, the primary again, or the
 * secondary layer in content coordinates.
 */
public class MaskedFilterRenderer extends FilterImageRenderer {
   public MaskedFilterRenderer(ProgressActivity activity) {
      super(activity);
      flags |= 0x80000;
   }

   @Override
   public void requestRender() {
      needsRender = true;
      FilterBase filter = this.filter;
      if (filter != null) {
         // While a live secondary layer exists, the render filter is merged into the filter
         // instead of the view image being re-rendered.
         BitmapSprite layer = current().getSecondaryLayer();
         if (layer != null && layer.getFlagsLow()) {
            FilterBase renderFilter = getRenderFilter();
            boolean merged;
            // This locks the same filter object that onDraw locks, so merging never overlaps
            // overlay drawing.
            synchronized (filter) {
               merged = filter.merge(renderFilter, true);
            }
            if (!merged) {
               // When nothing merged, an empty update pass is run in place of a render.
               beginUpdate();
               endUpdate();
            }
            return;
         }
      }
      renderViewImage();
   }

   @Override
   public void onStateChanged(AboutPanel.DrawContext context) {
      boolean dirty = ((FilterImageRenderer.FilterRenderState) context.state).dirty;
      // A tile is rendered only for a clean state, and wasPendingRender records that.
      wasPendingRender = !dirty;
      if (!dirty) {
         renderTile(context);
      }
   }

   @Override
   public void onDraw(AboutPanel.DrawContext context) {
      Canvas canvas = context.canvas;
      FilterImageRenderer.FilterRenderState state = (FilterImageRenderer.FilterRenderState) context.state;
      Rect srcRect = context.srcRect;
      RectF dstRect = context.dstRect;
      Paint paint = context.paint;
      BitmapSprite primary = state.getPrimaryLayer();
      boolean hasPrimary;
      if (primary != null && primary.getFlagsLow()) {
         hasPrimary = true;
      } else {
         hasPrimary = false;
      }
      BitmapSprite secondary = state.getSecondaryLayer();
      boolean hasSecondary;
      if (secondary != null && secondary.getFlagsLow()) {
         hasSecondary = true;
      } else {
         hasSecondary = false;
      }
      AffineMatrix transform = (AffineMatrix) state.getLayerTransform(0);
      Matrix matrix = context.matrix;
      matrix.setValues(transform.getValues(context.values, Scale.scale));
      // The primary layer is always drawn first. Everything below runs only with a live secondary
      // layer, inside the layer transform.
      drawLayer(context, hasSecondary, primary, true);
      if (hasSecondary) {
         canvas.save();
         canvas.concat(matrix);
         if (hasSecondary) {
            if (this.filter != null) {
               synchronized (this.filter) {
                  if (this.filter.hasOverlay()) {
                     if (hasPrimary) {
                        Object content = primary.getContent();
                        // If the primary content is a filter of the same class and merges, the
                        // overlay is skipped and the primary is drawn again.
                        if (this.filter.getClass().isInstance(content)
                              && this.filter.merge((FilterBase) content, false)) {
                           hasSecondary = false;
                        }
                     }
                     if (hasSecondary) {
                        // The overlay is clipped to the content size and replaces both layers.
                        canvas.clipRect(0.0F, 0.0F, state.contentWidth, state.contentHeight);
                        getFilterPanel().drawOverlay(canvas, -12303292, context, this.filter);
                        hasSecondary = false;
                        hasPrimary = false;
                     }
                  }
               }
            }
            if (hasPrimary) {
               // Alpha layers draw with the default mode; others use the context's xfermode.
               paint.setXfermode(primary.isAlpha() ? null : context.xfermode);
               srcRect.set(0, 0, Math.round(primary.getWidth()), Math.round(primary.getHeight()));
               canvas.drawBitmap(primary.getBitmap(), srcRect, primary.frame.mapRect(dstRect), paint);
               hasSecondary = false;
            }
            if (hasSecondary) {
               paint.setXfermode(secondary.isAlpha() ? null : context.xfermode);
               srcRect.set(0, 0, Math.round(secondary.getWidth()), Math.round(secondary.getHeight()));
               canvas.drawBitmap(secondary.getBitmap(), srcRect, secondary.frame.mapRect(dstRect), paint);
            }
         }
         canvas.restore();
      }
      // The context paint is shared, so its mode and alpha are reset after drawing.
      paint.setXfermode(null);
      super.drawDecorations(context);
      paint.setAlpha(255);
   }
}
