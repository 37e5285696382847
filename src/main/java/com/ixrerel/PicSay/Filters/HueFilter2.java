/*
 * Builds a hue rotation as a color matrix. The constructor builds a forward transform and its
 * inverse once, and applyMatrix places a rotation by amount degrees between them.
 */
package com.ixrerel.PicSay.Filters;

import android.graphics.ColorMatrix;

public class HueFilter2 extends ColorMatrixFilter {
	public static final float LUM_RED = 0.3086f;
	public static final float LUM_GREEN = 0.6094f;
	public static final float LUM_BLUE = 0.0820f;
	
	protected final ColorMatrix scratchMatrix = new ColorMatrix();
	protected final ColorMatrix forwardMatrix = new ColorMatrix();
	protected final ColorMatrix inverseMatrix = new ColorMatrix();
	
	public HueFilter2() {
		buildRotations(scratchMatrix, forwardMatrix, inverseMatrix);

		// shear so that the luminance axis is preserved by the hue rotation
		final ColorMatrix t = scratchMatrix;
		// sx and sy are the red and green components of forwardMatrix applied to the luminance
		// weights, each divided by the blue component.
		final float sx = (LUM_RED * forwardMatrix.getArray()[0 + 0] + LUM_GREEN * forwardMatrix.getArray()[0 + 1] + LUM_BLUE * (forwardMatrix.getArray()[0 + 2])) / 
		(LUM_RED * forwardMatrix.getArray()[10 + 0] + LUM_GREEN * forwardMatrix.getArray()[10 + 1] + LUM_BLUE * (forwardMatrix.getArray()[10 + 2]));
		final float sy = (LUM_RED * forwardMatrix.getArray()[5 + 0] + LUM_GREEN * forwardMatrix.getArray()[5 + 1] + LUM_BLUE * (forwardMatrix.getArray()[5 + 2])) / 
		(LUM_RED * forwardMatrix.getArray()[10 + 0] + LUM_GREEN * forwardMatrix.getArray()[10 + 1] + LUM_BLUE * (forwardMatrix.getArray()[10 + 2]));
		
		t.reset();
		// Indices 10 and 11 add sx·R + sy·G to the blue output. The negated shear exactly undoes
		// it and is applied before the inverse rotations.
		t.getArray()[10] = sx;
		t.getArray()[11] = sy;
		forwardMatrix.postConcat(t);
		t.getArray()[10] = -sx;
		t.getArray()[11] = -sy;
		inverseMatrix.preConcat(t);
	}
	
	/**
	 * Writes two rotations into normal: first in the green-blue plane by 0.7853982 radians (45°),
	 * then in the red-blue plane by a second fixed angle. inverse gets the negated angles in
	 * reverse order. normal is overwritten by set, but inverse is only post-concatenated, so it
	 * must hold identity on entry.
	 */
	public static void buildRotations(ColorMatrix tmpMatrix, ColorMatrix normal, ColorMatrix inverse) {
		tmpMatrix.reset();
		final float[] array = tmpMatrix.getArray();
		float cstCos = (float)Math.cos(0.7853982f);
		float cstSin = (float)Math.sin(0.7853982f);
		
		array[12] = array[6] = cstCos;
		array[11] = cstSin;
		array[7] = -cstSin;
		
		normal.set(tmpMatrix);
		tmpMatrix.reset();
		
		cstCos = (float)Math.cos(-0.6154797f);
		cstSin = (float)Math.sin(-0.6154797f);

		array[12] = array[0] = cstCos;
		array[2] = cstSin;
		array[10] = -cstSin;
		
		normal.postConcat(tmpMatrix);
		tmpMatrix.reset();

		cstCos = (float)Math.cos(0.6154797f);
		cstSin = (float)Math.sin(0.6154797f);

		array[12] = array[0] = cstCos;
		array[2] = cstSin;
		array[10] = -cstSin;

		inverse.postConcat(tmpMatrix);
		tmpMatrix.reset();

		cstCos = (float)Math.cos(-0.7853982f);
		cstSin = (float)Math.sin(-0.7853982f);
		
		array[12] = array[6] = cstCos;
		array[11] = cstSin;
		array[7] = -cstSin;
		
		inverse.postConcat(tmpMatrix);
	}
	
	@Override
	protected void applyMatrix(ColorMatrix colorMatrix, float amount) {
		colorMatrix.reset();
		
		final float[] array = colorMatrix.getArray();
			
		final float radian = (float)Math.PI * amount / 180;
		
		// Rotation in the red-green plane. Amount 0 gives identity, leaving inverseMatrix times
		// forwardMatrix, which is again identity.
		array[0] = array[6] = (float)Math.cos(radian);
		final float sinArray = array[5] = (float)Math.sin(radian);
		array[1] = -sinArray;

		// preConcat applies forwardMatrix first and postConcat applies inverseMatrix last.
		colorMatrix.preConcat(forwardMatrix);
		colorMatrix.postConcat(inverseMatrix);
	}

	@Override
	public int getTypeCode() {
		return 0x68756520;
	}
}
