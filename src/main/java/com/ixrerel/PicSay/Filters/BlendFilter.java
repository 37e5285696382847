/*
 * Amount filter that also carries a blend mode. merge returns false when the modes differ and,
 * when merge is set, takes the other filter's mode.
 */
package com.ixrerel.PicSay.Filters;

public class BlendFilter extends AmountFilter {
	
	public int blendMode;

	@Override
	public boolean merge(FilterBase blend, boolean merge) {
		boolean result = super.merge(blend, merge);

		final BlendFilter other = (BlendFilter)blend;
		
		if (blendMode != other.blendMode) {
			result = false;

			if (merge) blendMode = other.blendMode;
		}

		return result;
	}

	@Override
	public int getTypeCode() {
		return 0x706E7462;
	}
	
	@Override
	public boolean isInteractive() {
		return true;
	}
}
