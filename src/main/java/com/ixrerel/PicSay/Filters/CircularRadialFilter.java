package com.ixrerel.PicSay.Filters;

/**
 * A RadialFilter which is interactive
 *
 */
public abstract class CircularRadialFilter extends RadialFilter {
	/**
	 * Every subclass reports itself interactive.
	 */
	@Override
	public boolean isInteractive() {
		return true;
	}
}
