/*
 * Adds a falloff distance to a radial filter; merge checks it, then always runs the parent merge
 * so center, radius and amount are compared too.
 */
package com.ixrerel.PicSay.Filters;

/**
 * Abstract filter which includes a falloff distance property.
 *
 */
public abstract class FalloffFilter extends RadialFilter {
	public float falloffDistance;
	
	@Override
	public boolean merge(FilterBase sub, boolean apply) {
		boolean match = true;
		
		final FalloffFilter s = (FalloffFilter)sub;
		if (falloffDistance != s.falloffDistance) {
			if (apply) falloffDistance = s.falloffDistance;
			match = false;
		}

		match = super.merge(sub, apply) && match;

		return match;
	}
}
