/*
 * Interactive amount filter whose effective amount is amount times scale. scale defaults to 1, and
 * merge compares it alongside the inherited values.
 */
package com.ixrerel.PicSay.Filters;

public class ScaleFilter extends AmountFilter {
	public float scale = 1;
	
	@Override
	public boolean isInteractive() {
		return true;
	}

	@Override
	public float getEffectiveAmount() {
		return amount * scale;
	}
	
	@Override
	public boolean merge(FilterBase blend, boolean merge) {
		boolean result = super.merge(blend, merge);
		
		final ScaleFilter other = (ScaleFilter)blend;
		
		if (scale != other.scale) {
			result = false;
			
			if (merge) scale = other.scale;
		}
		
		return result;
	}

	@Override
	public int getTypeCode() {
		return 0x6F666F63;
	}
}
