/*
 * Sepia tool with no strength control: getAmount reports 1 and prepareFilter sets the engine
 * filter's amount to 1, while the preview applies a color filter built from the sprite.
 */
package com.ixrerel.PicSayUI.Filters;

import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.picsayfree.R;

public class SepiaFilter extends AmountFilter {	
	@Override
	public Object createProxyEffect(BitmapSprite sprite, TimImageProxy proxy) {		
		return createColorFilter(sprite);
	}
	
	@Override
	public void prepareFilter(FilterBase filter, BitmapSprite proxy) {
		// Runs after the base preparation so the fixed amount overrides anything it may have set.
		super.prepareFilter(filter, proxy);
		com.ixrerel.PicSay.Filters.SepiaFilter sepiaFilter = (com.ixrerel.PicSay.Filters.SepiaFilter)filter;
		sepiaFilter.amount = 1f;
	}

	@Override
	public int getTitleResId() {
		return R.string.filter_sepia;	
	}
	
	@Override
	public float getAmount() {
		return 1f;
	}
	
	@Override
	public FilterBase createFilter() {
		return new com.ixrerel.PicSay.Filters.SepiaFilter();
	}
}
