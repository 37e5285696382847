/*
 * Blends the identity with a fixed sepia matrix by amount, writing only the nine RGB-to-RGB cells.
 */
package com.ixrerel.PicSay.Filters;

import android.graphics.ColorMatrix;

public class SepiaFilter extends ColorMatrixFilter {
	@Override
	protected void applyMatrix(ColorMatrix colorMatrix, float amount) {
		float a = 1 - amount;
		float b = 1 - a;

		final float[] array = colorMatrix.getArray();

		// b equals amount, so an amount of 0.5 gives 0.5 + 0.393 × 0.5 ≈ 0.697 here.
		array[0] = a + 0.3930F * b;
		array[1] = 0.769F * b;
		array[2] = 0.1890F * b;

		array[5] = 0.3490F * b;
		array[6] = a + 0.6860F * b;
		array[7] = 0.1680F * b;

		array[10] = 0.2720F * b;
		array[11] = 0.5340F * b;
		array[12] = a + 0.1310F * b;
	}

	@Override
	public int getTypeCode() {
		return 0x73706961;
	}
}
