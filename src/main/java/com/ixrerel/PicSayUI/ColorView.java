/*
 * A view that shows a color through a CheckerDrawable held in content and layers any other
 * background beneath it. setColor puts back a CheckerDrawable if content was replaced, sets its
 * color and invalidates the background so the change is redrawn.
 */
package com.ixrerel.PicSayUI;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import app.view.Graphics;
import com.ixrerel.widget.CheckerDrawable;

public class ColorView extends View
implements ColorTarget
{
	public Drawable content = new CheckerDrawable();

	@SuppressWarnings("deprecation")
	public ColorView(Context context)
	{
		super(context);
		// Calls the superclass directly so that the override below does not wrap content in a
		// layer.
		super.setBackgroundDrawable(content);
	}

	public int getValue()
	{
		return content instanceof CheckerDrawable?((CheckerDrawable)content).getBackgroundColor():0;
	}
	
	// Any other background is layered beneath the color content, inset by its padding.
	@SuppressWarnings("deprecation")
	@Override
	public void setBackgroundDrawable(Drawable background)
	{
		if(background == null)
			background = content;
		if(content != background)
		{
			Drawable content = new LayerDrawable(new Drawable[]{background, this.content });
			
			Rect rect = Graphics.tempRect;
			// getPadding fills the shared temp rect, and the color layer is inset only when
			// padding is reported. A frame padded 4px on each side leaves the color 4px in.
			if(background.getPadding(rect))
				((LayerDrawable)content).setLayerInset(1, rect.left, rect.top, rect.right, rect.bottom);
			super.setBackgroundDrawable(content);
		}
		else
			super.setBackgroundDrawable(background); 
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void setColor(int color)
	{
		if(!(content instanceof CheckerDrawable))
		{
			content = new CheckerDrawable();
			super.setBackgroundDrawable(content);
		}
		
		((CheckerDrawable)content).setBackgroundColor(color);
		getBackground().invalidateSelf();
	}
}
