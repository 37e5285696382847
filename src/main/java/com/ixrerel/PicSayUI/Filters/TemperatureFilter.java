/*
 * Two-slider tool for TemperatureTintFilter, with one row for temperature and one for tint, each
 * starting at -1 with a signed label. The mode stored by onSelectionChanged picks the title and
 * the icon's two colors. onEnabledChanged copies the filter's current values into both sliders.
 */
package com.ixrerel.PicSayUI.Filters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import app.view.Graphics;

import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.PicSay.Filters.TemperatureTintFilter;
import com.ixrerel.PicSayUI.SignedValueLabel;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.widget.Slider;
import com.ixrerel.widget.ValueLabel;
import com.ixrerel.picsayfree.R;

public class TemperatureFilter extends FilterToolBase {
	/**
	 * Option keys for the two sliders.
	 */
	final String []parameterNames = { "temperature", "tint" };
	/**
	 * Starts at -1 before any selection. Mode 1 means tint and every other value means
	 * temperature; getDefaultValue reports it.
	 */
	int mode = -1;
	Slider temperatureSlider;
	Slider tintSlider;
	
	public TemperatureFilter() {
	}
	
	@Override
	public FilterBase createFilter() {
		return new com.ixrerel.PicSay.Filters.TemperatureTintFilter();
	}
	
	@Override
	public Object createProxyEffect(BitmapSprite sprite, TimImageProxy proxy) {
		return createIconDrawable(0xFFFFFFFF);
	}
	
	@Override
	public String []getOptionNames() {
		return parameterNames;
	}
	
	@Override
	public int getTitleResId() {
		return mode == 1 ? R.string.filter_tint : R.string.filter_temperature;
	}
	
	@Override
	public int getDefaultValue() {
		return mode;
	}

	@Override
    public void onSelectionChanged(int mode) {
		this.mode = mode;
    }

	@Override
	public void onAttach(Context context) {
		// Each label shares its row index with its slider: row 0 is temperature, row 1 is tint.
		final int temperatureLabelRow = 0;
		final int temperatureSliderRow = 0;
		final int tintLabelRow = 1;
		final int tintSliderRow = 1;
		
		createLabel(this.getLocalizedString(R.string.filter_temperature) + " ", temperatureLabelRow);
		temperatureSlider = createSliderAt(temperatureSliderRow);
		temperatureSlider.setMinimumValue(-1.0f);
		ValueLabel temperatureDisplay = configureRow(new SignedValueLabel(context, true, false, 100.0f), temperatureSliderRow);
		temperatureSlider.setValueLink(temperatureDisplay);
		
		createLabel(this.getLocalizedString(R.string.filter_tint) + " ", tintLabelRow);
		tintSlider = createSliderAt(tintSliderRow);
		tintSlider.setMinimumValue(-1.0f);
		ValueLabel tintDisplay = configureRow(new SignedValueLabel(context, true, false, 100.0f), tintSliderRow);
		tintSlider.setValueLink(tintDisplay);
    }

	@Override
	protected void drawGradientPath(Canvas canvas, Path path, int size) {
		final int radius = size/2;
		final int []pairs =
			{
			 0xFF68BAFF, 0xFFFF7A4B,
			 0xFFBD4BC4, 0xFF6AC96B,
			}; 
		final Paint shadowPaint = Graphics.shadowPaint;
		// Mode 1 uses the second color pair; every other mode uses the first.
		int index = mode == 1 ? 2 : 0;
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		// The right half is drawn first, inside a saved clip that restore undoes. The left half is
		// then clipped and drawn with the first color of the pair.
		canvas.clipRect(radius, 0, size, size);
		shadowPaint.setColor(pairs[index + 1]);
		canvas.drawPath(path, shadowPaint);
		canvas.restore();
		canvas.clipRect(0, 0, radius, size);
		shadowPaint.setColor(pairs[index + 0]);
		canvas.drawPath(path, shadowPaint);
	}

	@Override
    public void onEnabledChanged(boolean enabled) {
		// Slider values come from the filter, so the panel shows its current settings.
		TemperatureTintFilter glppFilter = (TemperatureTintFilter)getFilter();
		temperatureSlider.setValue(glppFilter.temperature);
		tintSlider.setValue(glppFilter.tint);	    
    }
}
