/*
 * Pixelizes through a GainFilter and is marked resizable and animated. When hidden, it sizes the
 * effect to the image's longer side and sets the panel's first brush to size 45.
 */
package com.ixrerel.PicSayUI.Filters;

import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSay.Filters.GainFilter;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.picsayfree.R;

public class PixelizeFilter extends ColorFilterBase
{
	@Override
	public FilterBase createFilter() {
		return new GainFilter();
	}

	@Override
	public boolean isResizable() {
		return true;
	}

	@Override
	public boolean shouldAnimate() {
		return true;
	}

	@Override
	public Object createProxyEffect(BitmapSprite source, TimImageProxy imageProxy) {

		return super.createIconBitmap(R.drawable.filter_pixelize);
	}
	
	@Override
	public int getTitleResId()
	{
		return R.string.filter_pixelize;
	}

	@Override
	public void onHide() {
		// Scale the pixel size to the longer side of the image.
		LayoutItem item = getHostPanel().getSourceProxy();
		
		float min;
		
		if (item.width > item.height) min = item.width / 427f;
		else min = item.height / 427f;
		
		GainFilter filter = (GainFilter)getFilter();
		// The longer side divided by 427, times 16, minus 1: a 1280x960 image gives 16 × 2.998 − 1
		// ≈ 46.96, and a 427-pixel side gives 15.
		filter.amount = 16f * min - 1f;

		// At the same time set the brush size
		((BrushFilterTool)getHostPanel()).brushes[0].getFilter().size = 45f;
	}
}
