/*
 * Produces grayscale: every output channel gets the same weighted sum of red, green and blue. The
 * weights are chosen from angle, and the matrix is reset to identity when apply is 0.
 */
package com.ixrerel.PicSay.Filters;

import android.graphics.ColorMatrix;

public class ToneFilter extends ApplyFilter {
	public float angle = 960 / 11.f;

	protected final ColorMatrix colorMatrix = new ColorMatrix();
	
	@Override
	public Object _nativeObject(int handle, float amount) {
		applyToMatrix(colorMatrix, angle);
		
		return colorMatrix.getArray();
	}
	
	protected void applyToMatrix(ColorMatrix colorMatrix, float angle) {
		if (apply != 0) {
			final float[] array = colorMatrix.getArray();

			float r, b = 0;
			// angle is read in segments of 120. Angle 60 gives r 0.5, g 0.5 and b 0, which the
			// remap below turns into 0.44, 0.44 and 0.11. Angles past 360 use red only.
			float g = angle / 120;
			if (g <= 1) {
				r = 1 - g;
			}
			else if (g <= 2) {
				g = 2 - g;
				r = 0;
				b = 1 - g;
			}
			else if (g <= 3) {
				b = 3 - g;
				r = 1 - b;
				g = 0;
			}
			else {
				g = 0;
				r = 1;
			}
			
			// Each weight is mapped into the range 0.11 to 0.77, so no channel drops out entirely.
			r = 0.66f * r + 0.11f;
			g = 0.66f * g + 0.11f;
			b = 0.66f * b + 0.11f;
			
			array[0] = array[5] = array[10] = r;
			array[1] = array[6] = array[11] = g;
			array[2] = array[7] = array[12] = b;
		}
		else colorMatrix.reset();
	}

	@Override
	public boolean merge(FilterBase blend, boolean merge) {
		boolean result = super.merge(blend, merge);

		final ToneFilter other = (ToneFilter)blend;
		
		if (angle != other.angle) {
			result = false;
			if (merge) angle = other.angle;
		}

		return result;
	}
	
	@Override
	public int getTypeCode() {
		return 0x67726179;
	}
}
