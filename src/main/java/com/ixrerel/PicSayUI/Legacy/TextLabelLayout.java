/*
 * A transparent RelativeLayout that centers one non-focusable TextView and forwards text, color,
 * gravity and size setters to it. It also carries public fields for callers: gravity, state,
 * padding and an Intent. reset returns the label to white 14 sp left-aligned text with no
 * drawables, no Intent and state 0, so one instance can be reused.
 */
package com.ixrerel.PicSayUI.Legacy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TextLabelLayout extends RelativeLayout {
	
	TextView textView;
	public int textGravity;
	public int state;
	public int paddingPx;
	public Intent intent;

	public TextLabelLayout(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		textView = new TextView(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT);
		addView(textView, params);
		textView.setLinksClickable(false);
		textView.setFocusable(false);
		this.setFocusable(false);
		this.setFocusableInTouchMode(false);
	}
	
	/**
	 * Clears intent and state but leaves textGravity and paddingPx as they were.
	 */
	public void reset() {
		TextView tv = textView;
		intent = null;
		setBackgroundColor(Color.TRANSPARENT);
		tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		tv.setBackgroundDrawable(null);
		tv.setText(null);
		tv.setGravity(Gravity.LEFT);
		tv.setTextColor(Color.WHITE);
		tv.setLinkTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
		tv.setPadding(0, 0, 0, 0);

		state = 0;
	}

	/**
	 * Background mode, or icon "c", makes the drawable the TextView's background with horizontal
	 * padding; background mode also clears the text. Otherwise the drawable goes to a side of the
	 * text. null or "l" puts it at start, "t" at top, "b" at bottom, and any other code at end. In
	 * that case padding sets the gap to the text, and all codes match case-insensitively.
	 */
	public final void setCompoundDrawable(Drawable drawable, int padding, String icon, boolean background) {
		TextView tv = textView;
		Drawable   start;
		Drawable     top;
		Drawable     end;
		Drawable  bottom;

		if (background) {
			tv.setText(null);
		}
		if (background
			||  ("c".equalsIgnoreCase(icon))) {

			// the drawable becomes the text view's background
			start = top = end = bottom = null;

			tv.setPadding(padding, 0, padding, 0);

		} else {

			if ((icon == null) || ("l".equalsIgnoreCase(icon))) {

				start = drawable;
				top = end = bottom = null;

			} else if ("t".equalsIgnoreCase(icon)) {

				top = drawable;
				start = end = bottom = null;

			} else if ("b".equalsIgnoreCase(icon)) {

				start = end = top = null;
				bottom = drawable;

			} else {

				start = top = bottom = null;
				end = drawable;

			}

			// Clearing this makes the setBackgroundDrawable call below remove any earlier
			// background.
			drawable = null;

			tv.setCompoundDrawablePadding(padding);
			tv.setPadding(0, 0, 0, 0);
		}

		// In background mode all four are null, which removes compound drawables left from an
		// earlier call.
		tv.setCompoundDrawablesWithIntrinsicBounds(start, top, end, bottom);
		tv.setBackgroundDrawable(drawable);
	}

	public final void setLinkTextColor(int LinkTextColor) {
		textView.setLinkTextColor(LinkTextColor);
	}

	public final void setText(CharSequence text) {
		textView.setText(text);
	}

	public final void setTextColor(int textColor) {
		textView.setTextColor(textColor);
	}

	public final void setTextGravity(int textGravity) {
		textView.setGravity(textGravity);
	}

	/**
	 * Sizes are in sp, so they follow the user's font-size setting.
	 */
	public final void setTextSize(float textSize) {
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
	}
}
