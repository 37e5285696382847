/*
 * Supplies a colour matrix for an invert effect, rebuilt from the identity on every call and
 * returned as the live array of its single matrix.
 */
package com.ixrerel.PicSay.Filters;

import android.graphics.ColorMatrix;

/**
 * Inverts the colours once applied: each channel becomes 255 minus itself.
 */
public class InvertEffect extends ApplyFilter {
	protected final ColorMatrix colorMatrix = new ColorMatrix();

	@Override
	public Object _nativeObject(int handle, float amount) {
		colorMatrix.reset();
		// While apply is zero the reset identity is returned, which leaves every colour as it is.
		if (apply != 0) {
			final float[] array = colorMatrix.getArray();
			// Diagonal red, green and blue scales become -1 and their offsets 255, so a channel of
			// 200 comes out as 55; alpha keeps its identity row.
			array[0] = array[6] = array[12] = -1;
			array[4] = array[9] = array[14] = 255;
		}
		return colorMatrix.getArray();
	}

	@Override
	public int getTypeCode() {
		return 0x696E7674; // "invt"
	}
}
