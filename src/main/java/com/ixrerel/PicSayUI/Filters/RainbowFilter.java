/*
 * A fixed-strength rainbow effect. The slider amount is always 0.75, and the preview is rendered
 * by applyProxyFilter. The native filter's own amount field doubles as a flag: prepareFilter sets
 * it to 1, and applyToFilter flips it to -1.
 */
package com.ixrerel.PicSayUI.Filters;

import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.picsayfree.R;

public class RainbowFilter extends AmountFilter
{
	@Override
	public FilterBase createFilter() {
		return new com.ixrerel.PicSay.Filters.RainbowFilter();
	}

	@Override
	public boolean isResizable() {
		return true;
	}

	@Override
	public boolean shouldAnimate() {
		return false;
	}

	@Override
	public float getAmount() {
		return 0.75f;
	}

	@Override
	public int getTitleResId() {
		return R.string.filter_rainbow;
	}

	@Override
	public void prepareFilter(FilterBase filter, BitmapSprite source) {
		super.prepareFilter(filter, source);
		((com.ixrerel.PicSay.Filters.RainbowFilter)filter).amount = 1;
	}

	@Override
	public boolean applyToFilter(FilterBase filter, boolean apply) {
		com.ixrerel.PicSay.Filters.RainbowFilter rf = (com.ixrerel.PicSay.Filters.RainbowFilter)filter;
		// The first call after prepareFilter sees amount 1, returns false and, when apply is true,
		// sets -1; the next call then returns true. Calls with apply false leave it at 1, so they
		// keep returning false.
		if (rf.amount != -1f) {
			if (apply) rf.amount = -1f;
			return false;
		}
		
		return true;
	}

	@Override
	public Object createProxyEffect(BitmapSprite source, TimImageProxy imageProxy) {
		return applyProxyFilter(source, imageProxy);
	}
}
