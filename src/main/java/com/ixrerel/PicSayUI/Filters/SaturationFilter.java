/*
 * Saturation tool that supplies the engine SaturationFilter, a slider reaching down to -1 with a
 * signed value label, and an icon path painted with a banded sweep gradient.
 */
package com.ixrerel.PicSayUI.Filters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.SweepGradient;

import app.view.Graphics;

import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSayUI.SignedValueLabel;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.widget.Slider;
import com.ixrerel.widget.ValueLabel;
import com.ixrerel.picsayfree.R;

public class SaturationFilter extends AmountFilter {
    /**
     * Each color is listed twice so that, with huePositions, the sweep draws solid wedges with
     * hard edges instead of blends.
     */
    public static final int[] hueColors =
    	{
    	 0xFFFF8000,
    	 0xFFFF8000,
    	 0xFFFFFF00,
    	 0xFFFFFF00,
    	 0xFF00FF00,
    	 0xFF00FF00,
    	 0xFF808080,
    	 0xFF808080,
    	 0xFF0000FF,
    	 0xFF0000FF,
    	 0xFF8000FF,
    	 0xFF8000FF,
    	 0xFFFF0000,
    	 0xFFFF0000
    	};
    
    /**
     * Paired stops bound seven wedges; the fourth runs from 0.25 to 0.75, half the circle. It must
     * have the same length as hueColors for SweepGradient.
     */
    public static final float[] huePositions =
    	{
    	 0f,
    	 0.0833f,
    	 0.0833f,
    	 0.1667f,
    	 0.1667f,
    	 0.25f,
    	 0.25f,
    	 0.75f,
    	 0.75f,
    	 0.8333f,
    	 0.8333f,
    	 0.9167f,
    	 0.9167f,
    	 1.0f,
    	};
    
    @Override
	public Object createProxyEffect(BitmapSprite sprite, TimImageProxy proxy) {
		return createIconDrawable(0xFFFFFFFF);
	}    

	@Override
	protected void drawGradientPath(Canvas canvas, Path path, int size) {
		int radius = size/2;		
		Paint shadowPaint = Graphics.shadowPaint;
		shadowPaint.setColor(0xFF000000);
		// The sweep is centered on the icon, at size/2 in both directions.
		Shader gradient = new SweepGradient(radius, radius, hueColors, huePositions);
		shadowPaint.setShader(gradient);	    		
		canvas.drawPath(path, shadowPaint);
		// Graphics.shadowPaint is shared, so the shader is removed before returning.
		shadowPaint.setShader(null);
	}

	@Override
	public int getTitleResId() {
		return R.string.filter_saturation;
	}
	
	@Override
	public FilterBase createFilter() {
		return new com.ixrerel.PicSay.Filters.SaturationFilter();
	}
	
	@Override
	ValueLabel createValueLink(Context context) {
		return new SignedValueLabel(context, true, false, 100f);
	}
	
	@Override
	Slider createSlider() {
		Slider slider = super.createSlider();
	    // Negative amounts are allowed, and the signed label displays them.
	    slider.setMinimumValue(-1f);
		return slider;
	}
}
