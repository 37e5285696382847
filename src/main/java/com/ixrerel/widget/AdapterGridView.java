/*
 * Places one view per adapter item in a grid of equal cells, each spacingX by spacingY scaled by
 * Scale.scale, and draws a one-pixel divider under each child except the last. onAdapterChanged
 * reuses the child already at each index and asks the adapter only for missing views; rows wrap
 * once x reaches the layout width.
 */
package com.ixrerel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Adapter;

import app.view.AbsoluteLayout;
import app.view.Scale;

public class AdapterGridView extends AdapterLayout
{
	public AdapterGridView(Context aContext)
	{
		super(aContext);
	}

	Drawable divider;
	
	float spacingX, spacingY;
	
	public void setSpacing(float aHorizontal, float aVertical)
	{
		this.spacingX = aHorizontal;
		this.spacingY = aVertical;
	}
	
	@Override
	public void onAdapterChanged()
	{
		final Adapter adapter = this.adapter;
		if (adapter != null)
		{
			final float scale = Scale.scale;
			int width = this.getLayoutParams().width;
			boolean hasDivider = divider != null;
			// Cell size in pixels, e.g. spacingX 40 at Scale.scale 1.5 gives colWidth 60.
			int rowHeight = Math.round(spacingY * scale), colWidth = Math.round(spacingX * scale);
			
			int count = adapter.getCount();
			float x = 0, y = 0;
			for (int i = 0; i < count; i += 1)
			{
				View view = getChildAt(i);
				// ViewGroup.getChildAt returns null past the last child, so only indices without a
				// child get a new view, which is added after it is framed.
				boolean recycle = view == null; 
				if (recycle) 
				{
					view = adapter.getView(i, null, this); 
				}
				
				AbsoluteLayout.setFrame(view, x, y, colWidth, rowHeight);

				if (recycle)
				{
					this.addView(view);
				}

				x += colWidth;
				// With width 180 and colWidth 60, the third cell leaves x at 180, so the next item
				// starts a new row; rows after the first are pushed down one extra pixel when a
				// divider is set.
				if (x + 0 >= width) 
				{ // next row
					x = 0;
					y += rowHeight + (hasDivider ? 1 : 0);
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas aCanvas)
	{
		if (divider != null)
		{ // draw dividers
			int width = this.getWidth();
			// Stopping at childCount - 1 leaves no divider under the last child.
			for (int i = 0, count = this.getChildCount() - 1; i < count; i += 1)
			{
				int bottom = this.getChildAt(i).getBottom();
				divider.setBounds(0, bottom, width, bottom + 1);
				divider.draw(aCanvas);
			}
		}
	}
}
