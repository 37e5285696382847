/*
 * Builds an exposure and contrast adjustment as a 4×5 color matrix. merge, isActive and reset
 * always handle both values together, and zero for both is the neutral state.
 */
package com.ixrerel.PicSay.Filters;

import android.graphics.ColorMatrix;

import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.SCKeyFloatAction;
import com.ixrerel.Shared.SCKeyValueAction;

public class ExposureFilter extends FilterBase {
	public float exposure;
	public float contrast;
	
	protected final ColorMatrix colorMatrix = new ColorMatrix();

	@Override
	public Object _nativeObject(int handle, float amount) {
		// Exposure is in stops. The scale 2^exposure goes through the sRGB encoding curve, so
		// exposure 0 gives a gain of 1.055 − 0.055 = 1.
		final double scale = Math.pow(2, exposure);
		
		final float gain;
		if (scale <= 0.0031308) gain = (float)(scale * 12.92);
		else gain = (float)(1.055 * Math.pow(scale, 1 / 2.4) - 0.055);

		final float contrastFactor = contrast + 1;
		// Contrast scales about mid-gray: contrast 1 gives a factor of 2 and an offset of −127.5,
		// so at gain 1 the value 127.5 still maps to 127.5.
		final float offset = 255 * (0.5f + -0.5f * contrastFactor);
		final float b = gain * contrastFactor; 
		final ColorMatrix scaleMatrix = colorMatrix;

		scaleMatrix.setScale(b, b, b, 1);
		
		final float[] array = scaleMatrix.getArray();
		
		// Indices 4, 9 and 14 are the constant column of the red, green and blue rows.
		array[4] = offset;
		array[9] = offset;
		array[14] = offset;
		
		return array;
	}
	
	@Override
	public boolean merge(FilterBase blend, boolean merge) {
		boolean result = true;
		
		final ExposureFilter other = (ExposureFilter)blend;
		
		if (exposure != other.exposure) {
			result = false;
			
			if (merge) exposure = other.exposure;
		}
		
		if (contrast != other.contrast) {
			result = false;
			
			if (merge) contrast = other.contrast;
		}
		
		return result;
	}

	@Override
	public boolean isActive(HistoryDocument action) {
		return exposure != 0 || contrast != 0;
	}

	@Override
	public int getTypeCode() {
		return 0x6578706F;
	}

	@Override
	public void reset(HistoryDocument action) {
		if (exposure != 0) {
			SCKeyValueAction.applyTo(action, SCKeyFloatAction.class, "exposure");
			
			exposure = 0;
		}

		if (contrast != 0) {
			SCKeyValueAction.applyTo(action, SCKeyFloatAction.class, "contrast");
			
			contrast = 0;
		}
	}
}
