package com.ixrerel.PicSayUI;

import android.content.Context;

import com.ixrerel.widget.LabeledButton;

/**
 * A negative inset moves into the second value. Example: -4 gives (0, 4) and 6 gives (6, 0).
 */
public class InsetBox extends LabeledButton {

	private final boolean large;

	public InsetBox(Context context, boolean isLargeScreen, int inset, float scale) {
		super(context, isLargeScreen, inset < 0 ? 0 : inset, inset < 0 ? -inset : 0, scale);
		large = inset < 0;
	}

	/** True when the box holds text, that is when it was made with a negative inset. */
	public boolean isLarge() {
		return large;
	}
}
