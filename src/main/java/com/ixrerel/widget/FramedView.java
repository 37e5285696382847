/*
 * A LabeledButton that keeps two backgrounds and swaps them on selection. Index 0 is a 32x32
 * green-tinted icon built to match the inset and left layer of the inherited background, and index
 * 1 is that inherited background. The constructor shows index 0, matching selected being false;
 * setSelected shows index 1 while selected.
 */
package com.ixrerel.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import app.view.Graphics;
import com.ixrerel.picsayfree.R;

public class FramedView extends LabeledButton 
{
	public boolean selected;
	/**
	 * Index 0 is the unselected background and index 1 the selected one; index 0 stays null when
	 * weight is 0 or less.
	 */
	Drawable[] backgrounds = new Drawable[2];
	
	public FramedView(Context context, int weight, int gravity, float baseline)
	{
		// Defaults to a non-tablet button with the R.raw.done icon.
		this(context, false, weight, gravity, R.raw.done, baseline);
	}
	
	public FramedView(Context context, boolean tablet, int weight, int gravity, int iconId, float baseline)
	{
		super(context, tablet, weight, gravity, baseline);
		
		// With weight 0 or less nothing is built, so setSelected only records the flag.
		if (weight > 0)
		{
			Drawable active = (Drawable)new TintedBitmapDrawable(context.getResources(), iconId, 32, 32, 0xFF00FF00);
			// A positive gravity puts the icon at the left, vertically centred; otherwise it is
			// centred.
			int align = (gravity > 0) ? (Gravity.LEFT | Gravity.CENTER_VERTICAL) : Gravity.CENTER;
			((TintedBitmapDrawable)active).setGravity(align);
			
			Drawable inactive = backgrounds[1] = getBackground();
			Rect bounds = Graphics.tempRect;
			
			Drawable left = null;
			// A layered background is split: layer 0 is kept as the left piece, and layer 1 is the
			// body whose padding the icon copies.
			if (inactive instanceof LayerDrawable)
			{
				left = ((LayerDrawable)inactive).getDrawable(0);
				inactive = ((LayerDrawable)inactive).getDrawable(1);
			}
			if (inactive instanceof InsetDrawable)
			{
				inactive.getPadding(bounds);
				active = new InsetDrawable(active, bounds.left, bounds.top, bounds.right, bounds.bottom);
			}
			if (left != null) 
			{ // recreate background from the (shared) inactive layer
				// newDrawable gives the new background its own instance of the left layer instead
				// of the one inside the inherited LayerDrawable.
				active = new LayerDrawable(new Drawable[] { left.getConstantState().newDrawable(context.getResources()), active });
			}

			backgrounds[0] = active;
			this.setBackgroundDrawable(active);
		}
	}
	
	public void setSelected(boolean selected, float animationTime)
	{
		if (this.selected != selected)
		{
			this.selected = selected;
			if (backgrounds[0] != null)
			{
				int state = selected ? 1 : 0;
				this.setBackgroundDrawable(backgrounds[state]);
			}
		}
	}
}
