/*
 * Adds amount to red, green and blue by writing offset entries 4, 9 and 14 of the 4x5 row-major
 * color matrix array.
 */
package com.ixrerel.PicSay.Filters;

import android.graphics.ColorMatrix;

public class BrightnessFilter extends ColorMatrixFilter {
	@Override
	protected void applyMatrix(ColorMatrix cm, float amount) {
		final float[] m = cm.getArray();
		m[4] = amount;
		m[9] = amount;
		m[14] = amount;
	}

	@Override
	public int getTypeCode() {
		return 0x62726967;
	}
}
