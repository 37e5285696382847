/*
 * Turns a filter's amount into a color matrix: subclasses fill the matrix in applyMatrix, and
 * _nativeObject returns its backing float array.
 */
package com.ixrerel.PicSay.Filters;

import android.graphics.ColorMatrix;

/**
 * An AmountFilter which installs a ColorMatrix like BrightnessFilter.
 *
 */
public abstract class ColorMatrixFilter extends AmountFilter {
	protected final ColorMatrix matrix = new ColorMatrix();

	/**
	 * The same matrix is reused, so each call overwrites the array an earlier call returned.
	 */
	@Override
	public Object _nativeObject(int nativePtr, float amount) {
		applyMatrix(matrix, this.amount);
		return matrix.getArray();
	}
	
	protected abstract void applyMatrix(ColorMatrix cm, float amount);
}
