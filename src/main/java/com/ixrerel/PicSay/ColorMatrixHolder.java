/*
 * Contract for objects that hand out a ColorMatrix, replace it, and accept a separate original
 * matrix.
 */
package com.ixrerel.PicSay;

import android.graphics.ColorMatrix;

public interface ColorMatrixHolder {
	
	public ColorMatrix getMatrix();
	public void setMatrix(ColorMatrix matrix);
	public void setOriginalMatrix(ColorMatrix matrix);

}
