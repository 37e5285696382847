/*
 * Value label that shows its value with two decimals in the default locale, caching the text until
 * the value changes.
 */
package com.ixrerel.PicSayUI;

import android.content.Context;

import com.ixrerel.widget.ValueLabel;

import java.util.Formatter;
import java.util.Locale;

public class DecimalSlider extends ValueLabel {

	final StringBuilder textBuffer = new StringBuilder(16);
	final Formatter formatter = new Formatter(textBuffer, Locale.getDefault());
	/**
	 * NaN never equals any value, so the first `getText` call always formats.
	 */
	float lastValue = Float.NaN;

	public DecimalSlider(Context context) {
		super(context);
	}

	@Override
	public String getText() {
		StringBuilder buffer = this.textBuffer;
		float value = this.value;
		if (lastValue != value) {
			lastValue = value;
			buffer.setLength(0);
			// Zero is shown as empty text, not "0.00".
			if (value != 0f)
				formatter.format("%.2f", value);
		}
		return buffer.toString();
	}

}
