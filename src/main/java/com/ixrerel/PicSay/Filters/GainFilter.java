/*
 * Amount filter whose effective amount is amount + 1, so an amount of 0 gives 1.
 */
package com.ixrerel.PicSay.Filters;

public class GainFilter extends AmountFilter {

	@Override
	public float getEffectiveAmount() {
		return amount + 1;
	}

	@Override
	public int getTypeCode() {
		return 0x7069786C;
	}

}
