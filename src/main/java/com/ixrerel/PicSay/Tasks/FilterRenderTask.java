/*
 * Draws the task's filter into the bitmap of its result sprite, maps page coordinates onto the
 * sprite's bounds and scale, then tells the sprite that drawing is done; nothing happens when the
 * sprite has no bitmap.
 */
package com.ixrerel.PicSay.Tasks;

import IxraRio.CGRect;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ixrerel.PicSayUI.Filters.FilterImageRenderer;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.CanvasSprite;

public class FilterRenderTask extends FilterRenderTask2
{
	/** Renders the filter onto the sprite's bitmap. */
	@Override
	public void doInBackground()
	{
		BitmapSprite canvas = (BitmapSprite) getResult();
		Bitmap bitmap = canvas.getBitmap();
		
		if( bitmap!=null )
		{
	        //get the bitmap canvas
			Canvas bitmapCanvas;
	        // A CanvasSprite supplies its own canvas; any other sprite gets a fresh Canvas over
	        // its bitmap.
	        if (canvas instanceof CanvasSprite)
	        {
	        	CanvasSprite canvasSprite = (CanvasSprite) canvas;
	        	bitmapCanvas = canvasSprite.getCanvas();
	        }
	        else
	        	bitmapCanvas = new Canvas(bitmap);
	        if (bitmapCanvas==null)
	        	return;
	        
	        //setup render context
	        bitmapCanvas.save();
	        
	        CGRect ds = canvas.bounds;
	        // Scaling before translating maps a page point p to (p - bounds origin) * scale, e.g.
	        // bounds x 100 and scale 0.5 put page x 300 at pixel 100.
	        bitmapCanvas.scale(canvas.scale, canvas.scale);
	        bitmapCanvas.translate(-ds.x, -ds.y);

	        //render code
	        FilterImageRenderer.RenderState state = new FilterImageRenderer.RenderState();
	        state.pageWidth = originX;
	        state.pageHeight = originY;

	        tool.drawItem(bitmapCanvas, backgroundColor, state, filter);
	        
	        bitmapCanvas.restore();
			canvas.onDone(null);
		}
	}
}
