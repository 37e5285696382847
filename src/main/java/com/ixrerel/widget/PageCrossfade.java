/*
 * Cross-fades between two PageSlots. startCrossfade advances a state whose slot 0 animates the
 * matrix, slot 1 the fade alpha and slot 4 the background colour, each over 0.25 seconds. onDraw
 * reads copies of those slots, fills the colour, applies the matrix and draws the old page's
 * layers opaque under the new page's faded layers. fromPage and toPage must be set before
 * startCrossfade; PageTransition.prepare sets both.
 */
package com.ixrerel.widget;

import IxraRio.AffineMatrix;
import IxraRio.Animation2;
import IxraRio.ColorAnimation;
import IxraRio.ColorAnimation.ColorValue;
import IxraRio.FloatAnimation;
import IxraRio.FloatAnimation.FloatValue;
import IxraRio.MatrixAnimation;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.view.Graphics;
import app.view.ProgressActivity;
import app.view.Scale;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.widget.AboutPanel.DrawContext;

public class PageCrossfade extends TaskList<PageCrossfade.CrossfadeState>
{
	public static class CrossfadeState extends AboutPanel 
	{
		public CrossfadeState()
		{
			// Slot 4 holds a ColorValue, which startCrossfade and onDraw use for the background
			// colour.
			states[4] = new ColorValue();
		}
		
		@Override
		public int slotCount() { return super.slotCount() + 1; }
	};
	
	final Paint opaquePaint = new Paint();
	final Paint fadePaint = new Paint();
	
	public PageTransition.PageSlot fromPage, toPage;
	
	public PageCrossfade(ProgressActivity context)
	{
		super(context, new CrossfadeState());
		
		// Bitmap filtering is turned on only when Graphics.supportsLayers is set.
		if (Graphics.supportsLayers)
		{
			opaquePaint.setFilterBitmap(true);
			fadePaint.setFilterBitmap(true);
		}
	}
	
	public void startCrossfade(Runnable aRunnable)
	{
		CrossfadeState state = advance();
		// The target transform is the resting value of slot 0, and the animation below moves from
		// the source transform to it.
		state.setMatrix(this.toPage.transform); // default
		AffineMatrix fromTransform = this.fromPage.transform;
		AffineMatrix toTransform = this.toPage.transform;
		
		Animation2 matrixAnim = new MatrixAnimation(fromTransform, toTransform);
		float duration = 0.25f;
		matrixAnim.setDuration(duration);
		matrixAnim.setCompletion(aRunnable);
		state.setAnimation(matrixAnim, 0);

		FloatValue alpha = (FloatValue) state.valueAt(1);
		alpha.value = 1;
		// If both pages have bitmaps, alpha animates from 0 to 1. If only the old page has any,
		// alpha stays 0 and only the old page is drawn. If the old page has none, alpha stays 1
		// and only the new page is drawn.
		float oldAlpha = 0f, alphaAim = 1f;
		if (this.fromPage.primaryBitmap != null || this.fromPage.secondaryBitmap != null)
		{
			if (this.toPage.primaryBitmap == null && this.toPage.secondaryBitmap == null)
			{
				alphaAim = 0f;
			}
		}
		else
		{
			alphaAim = 1f;
			oldAlpha = 1f;
		}

		alpha.value = oldAlpha;
		if (oldAlpha != alphaAim)
		{
			FloatAnimation anim = new FloatAnimation(oldAlpha, alphaAim);
			anim.setIndex(1);
			anim.setDuration(0.25f);
			state.setAnimation(anim, 1);
		}
		
		ColorValue color = (ColorValue) state.valueAt(4);
		
		// The orientation value of each page is used as the background colour, which animates only
		// when the two differ.
		int colorAim = this.toPage.orientation;
		color.color = colorAim;
		
		int startColor = this.fromPage.orientation;
		if (colorAim != startColor)
		{
			ColorAnimation colorAnim = new ColorAnimation(startColor, colorAim);
			colorAnim.setIndex(4);
			colorAnim.setDuration(0.25f);
			state.setAnimation(colorAnim, 4);
		}

		// Commits the advanced state with its animations.
		endUpdate();
	}

	public void release()
	{
	}
	
	@Override
	public void onDraw(final DrawContext ctx)
	{
		final Canvas canvas = ctx.canvas;
		final CrossfadeState state = (CrossfadeState) ctx.panel;
		final Rect clip = ctx.clip;
		
		final float scale = Scale.scale;
		
		float[] values = ctx.matrixValues;
		AffineMatrix matrix = (AffineMatrix) state.copyAt(0);
		Matrix drawMatrix = ctx.matrix;
		// The animated matrix is converted to a 3x3 matrix scaled by Scale.scale and loaded into
		// ctx.matrix.
		drawMatrix.setValues(matrix.toMatrix3x3(values, scale));

		// Maps alpha 0..1 to 0..255, e.g. 0.5 gives Math.round(127.5) = 128.
		int alpha = Math.round(255 * ((FloatValue)state.copyAt(1)).value);
		fadePaint.setAlpha(alpha);
		opaquePaint.setAlpha(255);

		// The colour is filled before any bitmap, so areas the pages do not cover show it.
		canvas.drawColor(((ColorValue)state.copyAt(4)).color);
		// The restore at the end of onDraw undoes this save.
		canvas.save(Canvas.MATRIX_SAVE_FLAG); 
		canvas.concat(drawMatrix);

		Matrix fromMatrix = this.fromPage.matrix;
		Matrix toMatrix = this.toPage.matrix;

		// Old layers are drawn only while alpha is below 255 and new layers only while it is above
		// 0. Drawing primary old, primary new, then secondary old and secondary new keeps each
		// secondary layer above both primary layers.
		if (alpha < 255) 
		{ // draw primary layer of the old page
			BitmapSprite token = this.fromPage.primaryBitmap;
			if (token != null) 
			{ 
				// A page's own matrix is optional and applies only to that page's layers.
				if (fromMatrix != null)
				{
					canvas.save(Canvas.MATRIX_SAVE_FLAG); 
					canvas.concat(fromMatrix);
				}
				
				final Rect src = ctx.tempRect;
				// The source is the full scaled bitmap size rounded to pixels, drawn into the
				// sprite's bounds.
				src.set(0, 0, Math.round(token.getScaledWidth()), Math.round(token.getScaledHeight()));
				final RectF dst = ctx.tempRectF;
				token.bounds.toRectF(dst);
				
				canvas.drawBitmap(token.getBitmap(), src, dst, opaquePaint);
				
				if (fromMatrix != null)
				{
					canvas.restore();
				}
			}
		}
		
		if (alpha > 0) 
		{ // draw primary layer of the new page
			BitmapSprite token = this.toPage.primaryBitmap;
			if (token != null) 
			{ 
				if (toMatrix != null)
				{
					canvas.save(Canvas.MATRIX_SAVE_FLAG); 
					canvas.concat(toMatrix);
				}
				
				final Rect src = ctx.tempRect;
				src.set(0, 0, Math.round(token.getScaledWidth()), Math.round(token.getScaledHeight()));
				canvas.drawBitmap(token.getBitmap(), src, token.bounds.toRectF(ctx.tempRectF), fadePaint);

				if (toMatrix != null)
				{
					canvas.restore();
				}
			}
		}
		
		if (alpha < 255) 
		{ // draw secondary layer of the old page
			BitmapSprite token = this.fromPage.secondaryBitmap;
			if (token != null) 
			{ 
				if (fromMatrix != null)
				{
					canvas.save(Canvas.MATRIX_SAVE_FLAG); 
					canvas.concat(fromMatrix);
				}
				
				final Rect src = ctx.tempRect;
				src.set(0, 0, Math.round(token.getScaledWidth()), Math.round(token.getScaledHeight()));
				final RectF dst = ctx.tempRectF;
				token.bounds.toRectF(dst);
				canvas.drawBitmap(token.getBitmap(), src, dst, opaquePaint);

				if (fromMatrix != null)
				{
					canvas.restore();
				}
			}
		}
		
		if (alpha > 0) 
		{ // draw secondary layer of the new page
			BitmapSprite token = this.toPage.secondaryBitmap;
			if (token != null) 
			{ 
				if (toMatrix != null)
				{
					canvas.save(Canvas.MATRIX_SAVE_FLAG); 
					canvas.concat(toMatrix);
				}

				final Rect src = ctx.tempRect;
				src.set(0, 0, Math.round(token.getScaledWidth()), Math.round(token.getScaledHeight()));
				final RectF dst = ctx.tempRectF;
				token.bounds.toRectF(dst);
				canvas.drawBitmap(token.getBitmap(), src, dst, fadePaint);
			
				if (toMatrix != null)
				{
					canvas.restore();
				}
			}
		}
	
		canvas.restore();
	}
}
