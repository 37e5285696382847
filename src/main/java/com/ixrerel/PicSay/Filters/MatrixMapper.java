/*
 * Declares a point mapping that returns a CGSize, a matrix transform and a scale lookup for
 * implementers.
 */
package com.ixrerel.PicSay.Filters;

import android.graphics.Matrix;

import IxraRio.CGSize;

public interface MatrixMapper {
	public CGSize transformPoint(CGSize pt, float x, float y);
	public Matrix transformMatrix(Matrix transform);
	public float getScale(Matrix transform);
}
