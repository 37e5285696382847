package com.ixrerel.ui;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * A bar button that previews a brush's size, softness and shape while its
 * first state drawable is shown.
 */
public class BrushButton extends BarButton
{
	Paint	brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint.Cap brushCap;
	float cachedRadius;
	Rect	bounds;

	public BrushButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		brushPaint.setColor(0xFFFFFFFF);
		brushPaint.setStyle(Paint.Style.FILL);
		// With the FILL style, stroke miter and width do not affect drawing; setBrush stores the
		// brush size and softness in them.
		brushPaint.setStrokeMiter(20);
		brushPaint.setStrokeWidth(1);
		brushCap = Paint.Cap.ROUND;
	}

	/**
	 * Sets the previewed brush; a brush type of 1 is square, any other is round.
	 */
	public void setBrush(float brushSize, float brushSoftness, int brushType)
	{
		// Zero makes drawContent recompute the radius and blur.
		cachedRadius = 0;
		brushPaint.setStrokeMiter(brushSize);
		brushPaint.setStrokeWidth(brushSoftness);
		brushCap = (1 == brushType) ? Paint.Cap.SQUARE : Paint.Cap.ROUND;
		invalidate();
	}

	/* (non-Javadoc)
	 * @see com.ixrerel.ui.BarButton#drawContent(android.graphics.Canvas)
	 */
	@Override
	protected void drawContent(Canvas canvas)
	{
		// Get the state drawables, including the base button state.
		Drawable drawableState[] = layers;
		// The brush preview replaces the button drawable and is drawn only while state 0, or no
		// state, is current; in other states nothing is drawn.
		if ((null == drawableState) || (drawable == drawableState[0]))
		{	
			Rect bounds = this.bounds;
			canvas.clipRect(bounds);
			float radius = cachedRadius;
			// A stored radius of 0, from a brush size of 0, is recomputed on every draw.
			if (radius <= 0)
			{
				// Figure out where to scale
				radius = bounds.height() - 10;
				float brushSize = brushPaint.getStrokeMiter();
				float brushSoftness = brushPaint.getStrokeWidth();
				
				// Don't allow us to drawn beyond our size.
				if (brushSize > radius) brushSize = radius;
				
				// Do a guassian blur to defocus the edge.
				radius = brushSize * 0.5f * (1 - brushSoftness);
				// Example: height 50, size 40, softness 0.5 give blur 10, size 40*0.5+10 = 30,
				// radius 15. Softness 1 or more gives no blur.
				if (radius > 0)
				{
					brushPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
					brushSize = brushSize * brushSoftness + radius;
				}
				else
				{
					brushPaint.setMaskFilter(null);
				}
				
				radius = cachedRadius = brushSize * 0.5f;
			}
			
			float cx = bounds.exactCenterX();
			float cy = bounds.exactCenterY();
			
			if (brushCap == Paint.Cap.ROUND)
			{
				canvas.drawCircle(cx, cy, radius, brushPaint);
			}
			else
			{
				canvas.drawRect(cx - radius, cy - radius, cx + radius, cy + radius, brushPaint);
			}	
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ixrerel.ui.BarButton#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		Drawable d = drawable;
		if (null != d)
		{
			bounds = d.copyBounds();
			// The gradient spans the drawable bounds set by super.onSizeChanged, so it must come
			// after that call.
			brushPaint.setShader(new LinearGradient(bounds.left, bounds.top, 
					bounds.right, bounds.bottom, 
					0xFFF9F9F9, 0xFFDFDFDF, 
					Shader.TileMode.CLAMP));
		}
	}
}
