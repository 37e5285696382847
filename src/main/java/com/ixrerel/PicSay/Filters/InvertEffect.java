package com.ixrerel.PicSay.Filters;

import android.graphics.ColorMatrix;

/**
 * Inverts the colours by amount: 0 keeps the image and 1 gives 255 minus each channel.
 */
public class InvertEffect extends ColorMatrixFilter {
	@Override
	protected void applyMatrix(ColorMatrix colorMatrix, float amount) {
		final float[] array = colorMatrix.getArray();
		float scale = 1 - 2 * amount;
		float offset = 255 * amount;
		array[0] = scale;
		array[6] = scale;
		array[12] = scale;
		array[4] = offset;
		array[9] = offset;
		array[14] = offset;
	}

	@Override
	public int getTypeCode() {
		return 0x696E7674; // "invt"
	}
}
