package com.ixrerel.PicSay.Tasks;

import IxraRio.CGRect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.ixrerel.PicSayUI.Filters.FilterImageRenderer;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.CanvasSprite;
import com.ixrerel.widget.Rendering.RenderContext;

/**
 * Renders the filter into the destination sprite, with the source sprite attached as the secondary
 * layer for the duration of the draw.
 */
public class FilterRenderTask2 extends FilterRenderTask {
    @Override
    public void doInBackground() {
        BitmapSprite input = (BitmapSprite)getSource();
        boolean cleared = input.isClearFirst();
        
        BitmapSprite output = (BitmapSprite)getDestination();
        // The output keeps alpha only when it is cleared to fully transparent; any other fill
        // colour, or drawing over existing pixels, is treated as opaque.
        output.setHasAlpha(cleared && fillColor == Color.TRANSPARENT);
        
        Bitmap bitmap = output.ensureBitmap();
        if (bitmap != null) {
            if (cleared)
                bitmap.eraseColor(fillColor);

            Canvas canvas;
            if (output instanceof CanvasSprite)
                canvas = ((CanvasSprite)output).getCanvas();
            else 
                canvas = new Canvas(bitmap);
            
            if (canvas != null) {
                canvas.save();
                
                // Draw to image scale
                CGRect bnd = output.bounds;
                // Scale first, then translate, so the bounds offset is in image units and the
                // point at bnd.x, bnd.y lands at the canvas origin.
                canvas.scale(output.scale, output.scale);
                canvas.translate(-bnd.x, -bnd.y);

                RenderContext context = new RenderContext();
                context.canvas = canvas;

                FilterImageRenderer.RenderState rs = new FilterImageRenderer.RenderState();
                rs.primary = primaryLayer;
                rs.secondary = secondaryLayer;
                rs.setSecondaryLayer(input);
                context.renderState = rs;

                filter.draw(canvas, fillColor, context, opacity);
                
                // Detach the input again so the render state no longer refers to it once drawing
                // is done.
                rs.setSecondaryLayer(null);
                
                canvas.restore();
                output.setError(null);
            }
        }
    }

}
