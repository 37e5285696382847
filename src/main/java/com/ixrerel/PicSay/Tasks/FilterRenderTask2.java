/*
 * Renders the tool's filter into the output sprite's bitmap in image coordinates. The bitmap is
 * cleared first only if there is an input layer. The canvas is then scaled and offset by the
 * sprite's bounds, and drawItem receives a RenderState that carries the page size and the input as
 * its secondary layer.
 */
package com.ixrerel.PicSay.Tasks;

import IxraRio.CGRect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.ixrerel.PicSayUI.Filters.FilterImageRenderer;
import com.ixrerel.PicSayUI.Filters.FilterToolBase;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.CanvasSprite;

public class FilterRenderTask2 extends SCImageFilter {
    /** The tool that draws the filter; filter is the effect it draws. */
    public FilterToolBase tool;

    @Override
    public void doInBackground() {
        BitmapSprite input = (BitmapSprite)getSlotValue(0);
        // An input in slot 0 decides both the clear and the alpha: the output has alpha only when
        // it is cleared to a transparent colour.
        boolean cleared = input != null;
        
        BitmapSprite output = (BitmapSprite)getResult();
        output.setHasAlpha(cleared && backgroundColor == Color.TRANSPARENT);
        
        Bitmap bitmap = output.ensureBitmap();
        if (bitmap != null) {
            if (cleared)
                bitmap.eraseColor(backgroundColor);

            Canvas canvas;
            if (output instanceof CanvasSprite)
                canvas = ((CanvasSprite)output).getCanvas();
            else 
                canvas = new Canvas(bitmap);
            
            // A CanvasSprite may give no canvas; nothing is then drawn, and onDone is not called.
            if (canvas != null) {
                canvas.save();
                
                // Draw to image scale
                CGRect bnd = output.bounds;
                // Scale is applied before translate, so image point (bnd.x, bnd.y) lands on pixel
                // 0,0. With bounds x 100 and scale 0.5, image x 300 draws at pixel 100.
                canvas.scale(output.scale, output.scale);
                canvas.translate(-bnd.x, -bnd.y);

                FilterImageRenderer.RenderState rs = new FilterImageRenderer.RenderState();
                rs.pageWidth = originX;
                rs.pageHeight = originY;
                rs.setSecondaryLayer(input);

                tool.drawItem(canvas, backgroundColor, rs, filter);
                
                // Detaches the input from the RenderState once drawing is finished.
                rs.setSecondaryLayer(null);
                
                canvas.restore();
                output.onDone(null);
            }
        }
    }

}
