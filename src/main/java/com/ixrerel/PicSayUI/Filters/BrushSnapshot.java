/*
 * A FilterSettings whose strength holds a scale and whose effect holds a retained brush; self
 * hands out a plain FilterSettings copy.
 */
package com.ixrerel.PicSayUI.Filters;

public class BrushSnapshot extends FilterSettings {
	
	@Override
	public FilterSettings self () {
		final FilterSettings f = new FilterSettings();
		f.copyFrom(this);
		return f;
	}
	
	public void setScale (float scale) {
		strength = scale;
	}
	
	public void setBrush (BrushSettings b) {
		if (b == null) effect = null;
		else effect = b.retain();
	}
}
