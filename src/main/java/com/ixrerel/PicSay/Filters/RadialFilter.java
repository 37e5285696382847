/*
 * Adds a center point and radius to an amount filter, exposing them by index and comparing or
 * copying them in merge.
 */
package com.ixrerel.PicSay.Filters;

import com.ixrerel.PicSay.FloatPoint;

/**
 * Abstract filter which includes a center point and a radius.
 *
 */
public abstract class RadialFilter extends AmountFilter {
	public final FloatPoint center = new FloatPoint();
	public float radius;
	
	@Override
	public Object _nativeObject(int nativePtr, float amount) {
		// Indices 0, 1 and 2 give center x, center y and radius as boxed floats; any other index
		// gives null.
		if (nativePtr == 0) return center.x;
		if (nativePtr == 1) return center.y;
		if (nativePtr == 2) return radius;
		return null;
	}

	@Override
	public boolean merge(FilterBase sub, boolean apply) {
		boolean match = true;
		
		final RadialFilter s = (RadialFilter)sub;
		if (!FloatPoint.isEqual(center, s.center)) {
			if (apply) center.copyFrom(s.center);
			match = false;
		}
		
		if (radius != s.radius) {
			if (apply) radius = s.radius;
			match = false;
		}

		// super.merge is evaluated first, so the amount is still checked and copied even after a
		// mismatch here.
		match = super.merge(sub, apply) && match;

		return match;
	}
}
