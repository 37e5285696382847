/*
 * Slider used by the color picker: lays itself out from unscaled units and installs a round
 * `ThumbView` whose fill color it forwards.
 */
package com.ixrerel.PicSayUI;

import android.content.Context;

import app.view.AbsoluteLayout;
import app.view.Scale;

import com.ixrerel.widget.Slider;

public class ColorSlider extends Slider {

	public ColorSlider(Context context) {
		super(context);
	}

	/**
	 * Multiplies every input by `Scale.scale` and adds a `trackTop` margin above the track. At
	 * scale 2 with height 20, `trackTop` is 16 and the frame is 56 high.
	 */
	public ColorSlider layoutSlider(float left, float top, float width, float height, float spacing) {
		float scale = Scale.scale;
		trackTop = (int)Math.round(8f * scale);
		height = trackTop + Math.round(height * scale);
		width = Math.round(width * scale);
		left = Math.round(left * scale);
		top = Math.round(top * scale);

		AbsoluteLayout.setFrame(this, (int)left, (int)top, (int)width, (int)height);
		setSidePadding(spacing);

		float ts = 20f;
		ts = Math.round(ts * Scale.scale);
		ThumbView thumb = new ThumbView(getContext());
		AbsoluteLayout.setFrame(thumb, 0, 0, (int)ts, (int)ts);
		setThumbView(thumb);

		return this;
	}

	/**
	 * Depends on `layoutSlider` having installed a `ThumbView` as the thumb.
	 */
	public void setColor(int color) {
		((ColorTarget)getThumbView()).setColor(color);
	}

}
