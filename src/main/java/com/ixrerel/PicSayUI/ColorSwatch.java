/*
 * A swatch view that shows a color through a checkered background drawable and reports that color
 * back. setup or configure must run before getValue or setColor, since both use the bar drawable
 * that configure creates.
 */
package com.ixrerel.PicSayUI;

import android.content.Context;

import app.view.AbsoluteLayout;
import app.view.Scale;
import com.ixrerel.widget.CheckerDrawable;

public class ColorSwatch extends PanelOpenerView
implements ColorTarget
{
	public int row, column;
	
	public CheckerDrawable bar;
	
	public ColorSwatch(Context context)
	{
		super(context);
	}

	public int getValue()
	{
		return bar.getBackgroundColor();
	}
	
	public ColorSwatch setup(int row, int column, float size)
	{
		// The width is a quarter of size and the height is the full size, so size 40 gives width
		// 10 and height 40.
		return configure(row, column, size/4f, size, true);
	}
	
	public ColorSwatch configure(int row, int column, float width, float height, boolean stripe)
	{
		this.row = row;
		this.column = column;

		int periodColor = 0xFFAAAAAA;
		
		int border = Math.round(1*Scale.scale);
		
		// The first argument is the scaled width less a one-dp border in pixels, and stripe picks
		// the dark color over the gray one.
		bar = new CheckerDrawable(Math.round(width*Scale.scale)-border, border, stripe?0xFF444444:periodColor);
		AbsoluteLayout.setBackground(this, bar, height, height);
		return this;
	}

	@Override
	public void setColor(int color) {
		bar.setBackgroundColor(color);
	}
}
