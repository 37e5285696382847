/*
 * Draws one BitmapSprite per render state, using the matrix stored in that state. The sprite's
 * reference count is kept by calling enter and exit whenever a state's image changes, and copyFrom
 * and release both go through setImage to do this. Each draw fills the surface with the background
 * colour. When the sprite is ready, the draw then adds an optional white frame and the bitmap,
 * drawn through the state's first matrix. Touch handling on the surface is removed when the layer
 * is attached.
 */
package com.ixrerel.PicSayUI;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import app.view.ProgressActivity;
import app.view.Scale;

import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.widget.ImageRenderer;
import com.ixrerel.widget.AboutPanel;

import IxraRio.AffineMatrix;

public class ImageLayer extends ImageRenderer<ImageLayer.ImageLayerState>
{
    public static class ImageLayerState extends ImageRenderer.RenderState
    {
    	BitmapSprite image;

    	public void setImage(BitmapSprite newImage)
    	{
    		// Setting the same sprite again returns early, so the reference counts stay balanced.
    		if (image == newImage)
    			return;
    		if (image != null)
    		{
    			image.exit();
    			if (image.hasRefs() == false)
    			{
    			}
    		}
    		if (newImage != null)
    			newImage.enter();
    		image = newImage;
    	}

        @Override
        public void copyFrom(Object other)
        {
        	// The sprite is shared between the two states, but this state takes its own reference
        	// through setImage.
        	ImageLayerState otherState = (ImageLayerState) other;
            super.copyFrom(otherState);
            setImage(otherState.image);
        }

        @Override
    	public void release()
        {
    		// Drops this state's reference before the base state is released.
    		setImage(null);
        	super.release();
        }
    }

    public ImageLayer(ProgressActivity context)
    {
        super(context, new ImageLayerState());
    }

    BitmapSprite getImage()
    {
        return ((ImageLayerState) current()).image;
    }

    @Override
    public void onDraw(AboutPanel.DrawContext dc)
    {
        Canvas canvas = dc.canvas;
        ImageLayerState state = (ImageLayerState) dc.panel;

        // SRC mode replaces every pixel, alpha included, with the background colour.
        canvas.drawColor(background, PorterDuff.Mode.SRC);

        Rect w_rect = dc.tempRect;
        RectF h_rect = dc.tempRectF;
        Paint paint = dc.paint;
        BitmapSprite image = state.image;

        // A sprite that is missing or not ready leaves only the background.
        if (image != null && image.isReady())
        {
            // Sprites with the flag bit set draw with no transfer mode; all others use the
            // context's xfermode.
            paint.setXfermode(image.hasFlagBit() ? null : dc.xfermode);

            AffineMatrix m = (AffineMatrix) state.copyAt(0);

            Matrix n = dc.matrix;
            float[] values = dc.matrixValues;

            n.setValues(m.toMatrix3x3(values, Scale.scale));

            int flags = Canvas.MATRIX_SAVE_FLAG;
            canvas.save(flags);
            canvas.concat(n);

            // The source rectangle covers the whole bitmap at its scaled size, and the destination
            // comes from the sprite's bounds.
            w_rect.set(0, 0, Math.round(image.getScaledWidth()), Math.round(image.getScaledHeight()));
            image.bounds.toRectF(h_rect);

            if (image.hasFlagBit() == false)
            {
                // The frame is drawn under the bitmap in image space, so 2 / m00 makes it about
                // two units wide after the matrix; for example, m00 = 0.5 gives 4 image units.
                float pixel = 2f / m.m00;
                paint.setColor(0xffffffff);
                canvas.drawRect(h_rect.left - pixel, h_rect.top - pixel, h_rect.right + pixel, h_rect.bottom + pixel, paint);
            }
            canvas.drawBitmap(image.getBitmap(), w_rect, h_rect, paint);
            canvas.restore();
        }
    }

    @Override
    protected void onAttach()
    {
        super.onAttach();
        // Removes the surface's touch listener.
        getSurface().setOnTouchListener(null);
    }
}
