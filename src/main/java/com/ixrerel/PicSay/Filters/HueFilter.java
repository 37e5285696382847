/*
 * Builds a color matrix that shifts hue by an angle in degrees. applyToMatrix maps the saturated
 * color at that hue through the start matrix, compares the result with the start matrix's red
 * column cached by the constructor, and turns the difference into a rotation and scale placed
 * between the start and end matrices from buildRotations.
 */
package com.ixrerel.PicSay.Filters;

import android.graphics.ColorMatrix;

public class HueFilter extends ToneFilter {
	protected final ColorMatrix startMatrix = new ColorMatrix();
	protected final ColorMatrix endMatrix = new ColorMatrix();
	
	protected float baseZ;
	protected double baseAngle;
	protected float baseMagnitude;
	
	public HueFilter() {
		angle = 0;
		HueFilter2.buildRotations(colorMatrix, startMatrix, endMatrix);
		final float[] m = startMatrix.getArray();
		final float a = m[0];
		final float b = m[5];
		baseZ = m[10];
		baseAngle = Math.atan2(b, a);
		baseMagnitude = a * a + b * b;
	}

	@Override
	public float getEffectiveAmount() {
		return angle;
	}

	@Override
	protected void applyToMatrix(ColorMatrix cm, float degrees) {
		float sr, sg, sb;

		final float h = degrees;
		float g1, g2 = 1, b1 = 0;

		// Weights of the three channels for the hue sector
		final float hue = h / 60;
		// (g1, g2, b1) become the red, green and blue of the saturated color at this hue; e.g. 90
		// degrees gives hue 1.5 and (0.5, 1, 0).
		if (hue <= 1) {
			g1 = 1;
			g2 = hue;
		}
		else if (hue <= 2) {
			g1 =  2 - hue;
		}
		else if (hue <= 3) {
			g1 = 0;
			b1 = hue - 2;
		}
		else if (hue <= 4) {
			g2 =  4 - hue;
			g1 = 0;
			b1 = 1;
		}
		else if (hue <= 5) {
			g1 = hue - 4;
			g2 = 0;
			b1 = 1;
		}
		else if (hue <= 6) {
			g1 = 1;
			g2 = 0;
			b1 =  6 - hue;
		}
		else {
			g1 = 1;
			g2 = 0;
		}
		
		final float[] m = startMatrix.getArray();
		sr = m[0] * g1 + m[1] * g2 + m[2] * b1;
		sg = m[5] * g1 + m[6] * g2 + m[7] * b1;
		sb = m[10] * g1 + m[11] * g2 + m[12] * b1;
		
		final float a = (float)(Math.atan2(sg, sr) - baseAngle);

		final float magnitude = (float)Math.sqrt((sr * sr + sg * sg) / baseMagnitude);
		
		final float zramp = (sb - baseZ) / sr;
		
		// At 0 degrees the color is pure red, so a is 0, magnitude 1 and zramp 0, and cm reduces
		// to start followed by end.
		cm.reset();
		final float[] dst = cm.getArray();
		dst[0] = dst[6] = (float)Math.cos(a) * magnitude;
		dst[1] = -(dst[5] = (float)Math.sin(a) * magnitude);
		dst[10] = dst[0] * zramp;
		dst[11] = zramp * dst[1];
		
		// preConcat makes startMatrix act first and postConcat makes endMatrix act last.
		cm.preConcat(startMatrix);
		cm.postConcat(endMatrix);
	}
	
	@Override
	public int getTypeCode() {
		return 0x636F6C72;
	}
}
