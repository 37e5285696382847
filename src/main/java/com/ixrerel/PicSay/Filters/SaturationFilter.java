/*
 * Saturation matrix with amount offset by one: amount 0 gives saturation 1, leaving colors
 * unchanged, and −1 gives gray.
 */
package com.ixrerel.PicSay.Filters;

import android.graphics.ColorMatrix;

public class SaturationFilter extends ColorMatrixFilter {
	@Override
	protected void applyMatrix(ColorMatrix colorMatrix, float amount) {
		colorMatrix.setSaturation(amount + 1);
	}

	@Override
	public int getTypeCode() {
		return 0x73617475;
	}
}
