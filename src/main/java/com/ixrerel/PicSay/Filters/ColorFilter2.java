/*
 * An AmountFilter that also carries an int color beside its amount.
 */
package com.ixrerel.PicSay.Filters;

public abstract class ColorFilter2 extends AmountFilter {
	public int color;
}
