/*
 * Draws a panel's frames onto a SurfaceHolder. drawFrame sizes the clip from the task list's
 * onPrepareDraw or the whole surface, locks the canvas, and calls drawContent. drawContent
 * advances the panel's animations and hands the canvas to the task list's onDraw, and the result
 * tells the caller whether another frame is needed.
 */
package com.ixrerel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.ixrerel.widget.AboutPanel.DrawContext;
import app.view.PlatformCompat;

public class HistoryWriter extends RenderSurface {
   final Rect dirtyRect;
   private final Rect lockRect;

   protected HistoryWriter(final Context context, final RenderThread bitmap) {
      super(context, bitmap);
      this.dirtyRect = new Rect();
      final int sdkVersion = PlatformCompat.sdkVersion;
      Rect lockRect = null;
      // Only on SDK 19 and below is the dirty rectangle passed to lockCanvas; newer versions lock
      // with null, which covers the whole surface.
      if(sdkVersion <= 19) {
         lockRect = this.dirtyRect;
      }
      this.lockRect = lockRect;
      this.configureHolder();
   }

   private void configureHolder() {
      final SurfaceHolder holder = this.getHolder();
      holder.addCallback(this);
      // Registers this surface for holder callbacks and sets the pixel format.
      holder.setFormat(2);
   }

   @Override
   public boolean drawFrame(final DrawContext drawContext) {
      boolean drawContent = false;
      Canvas lockCanvas = null;
      drawContext.drawn = false;
      final Rect clip = drawContext.clip;
      clip.setEmpty();
      if(drawContext.taskList != null) {
         drawContext.taskList.onPrepareDraw(drawContext);
      }
      // An empty clip means onPrepareDraw asked for no region, so the whole surface is redrawn.
      if(clip.isEmpty()) {
         clip.set(0, 0, super.surfaceWidth, super.surfaceHeight);
      }
      this.dirtyRect.set(clip);
      final SurfaceHolder holder = this.getHolder();
      try {
         final Canvas canvas = lockCanvas = holder.lockCanvas(this.lockRect);
         // redrawState counts extra frames still owed; each locked frame uses one.
         if(super.redrawState > 0) {
            --super.redrawState;
         }
         if(canvas != null) {
            drawContext.canvas = canvas;
            drawContext.time = SystemClock.uptimeMillis();
            drawContent = this.drawContent(drawContext);
            drawContext.canvas = null;
         }
      }
      finally {
         if(lockCanvas != null) {
            holder.unlockCanvasAndPost(lockCanvas);
         }
      }
      // Another frame is requested when an animation is still running or owed frames remain.
      return drawContent | (super.redrawState > 0);
   }

   /**
    * Ticks before drawing so that onDraw sees this frame's displayed values. The clip is then
    * replaced by the canvas's actual clip bounds, and the full surface is used when those bounds
    * are empty.
    */
   protected boolean drawContent(final DrawContext drawContext) {
      AboutPanel aboutPanel;
      boolean tick;
      if((aboutPanel = drawContext.panel) == null) {
         tick = false;
      } else {
         tick = aboutPanel.tick(drawContext.time);
      }
      final Rect clip = drawContext.clip;
      if(!drawContext.canvas.getClipBounds(clip)) {
         clip.set(0, 0, super.surfaceWidth, super.surfaceHeight);
      }
      if(drawContext.taskList != null) {
         drawContext.taskList.onDraw(drawContext);
      }
      return tick;
   }
}
