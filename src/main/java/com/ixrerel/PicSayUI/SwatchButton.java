/*
 * A panel-opening button that shows a tinted swatch background and holds the brush settings tied
 * to it. getFilter hands out a writable settings object, swapping a locked one for its duplicate
 * so the locked original is not modified through this button. peekFilter returns whatever is held,
 * without that check.
 */
package com.ixrerel.PicSayUI;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.view.AbsoluteLayout;
import com.ixrerel.PicSayUI.Filters.BrushSettings;
import com.ixrerel.widget.TintedResourceDrawable;

public class SwatchButton extends PanelOpenerView
{
	BrushSettings filter;
	
	public SwatchButton(Context context)
	{
		super(context);
		filter = new BrushSettings();
	}

	// Returns a writable filter, replacing a locked one with a copy.
	public BrushSettings getFilter()
	{
		BrushSettings f = filter;
		if(f.isLocked())
			filter = f = f.duplicate();
		return f;
	}

	public SwatchButton setSwatchColor(int color, float selectedAlpha)
	{
		TintedResourceDrawable data = new TintedResourceDrawable(getContext().getResources(), color, 32, 32, 0xFFDDDDDD);
		return setSwatchDrawable(data, selectedAlpha);
	}

	public SwatchButton setSwatchDrawable(Drawable data, float selectedAlpha)
	{
		AbsoluteLayout.setBackground(this, data, 44, selectedAlpha);
		return this;
	}

	public BrushSettings peekFilter()
	{
		return filter;
	}

}
