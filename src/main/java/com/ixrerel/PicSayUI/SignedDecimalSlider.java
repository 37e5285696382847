/*
 * Decimal label variant that prefixes positive values with a plus sign, leaves negatives as
 * formatted and shows zero as empty.
 */
package com.ixrerel.PicSayUI;

import android.content.Context;

public class SignedDecimalSlider extends DecimalSlider {

	public SignedDecimalSlider(Context context) {
		super(context);
	}

	@Override
	public String getText() {
		StringBuilder buffer = this.textBuffer;
		float value = this.value;
		if (lastValue != value) {
			lastValue = value;
			buffer.setLength(0);

			if (value != 0f) {
				boolean positive = value > 0f;

				// format positive values negated, then swap the minus sign for a plus
				if (positive)
					value = -value;
				// For example, 1.5 formats as "-1.50", and the leading character then becomes "+",
				// giving "+1.50".
				formatter.format("%.2f", value);

				if (positive)
					buffer.setCharAt(0, '+');
			}
		}
		return buffer.toString();
	}
}
