/*
 * Label widget: a transparent RelativeLayout holding one centered, non-focusable TextView that the
 * setters configure, plus an Intent the label carries. reset returns text, icons, padding and
 * colors to defaults so a label can be reused.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

// cut-down text view used for rendering labels
public class LabelView extends RelativeLayout {
	
	public LabelView(Context context) {
		super(context);
		setBackgroundColor(0);
		
		TextView tv = new TextView(context);
		textView = tv;
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(tv, lp);
		
		tv.setLinksClickable(false);
		tv.setFocusable(false);
		setFocusable(false);
		setFocusableInTouchMode(false);
	}
	
	/**
	 * Also clears the compound drawables and background that setIcon may have set.
	 */
	public void reset() {
		intent = null;
		setBackgroundColor(0);
		
		TextView v = textView;
		v.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		v.setBackgroundDrawable(null);
		v.setText(null);
		v.setGravity(Gravity.LEFT);
		v.setTextColor(0xFFFFFFFF);
		v.setLinkTextColor(0xFFFFFFFF);
		v.setTextSize(14);
		v.setPadding(0, 0, 0, 0);
	}
	
	public final void setTextSize(float size) {
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}
	
	public final void setTextColor(int color) {
		textView.setTextColor(color);
	}
	
	public final void setIntent(Intent intent) {	
		this.intent = intent;
	}
	
	/**
	 * Align "l" or null puts the icon left, "t" on top, "b" below, and any other value right;
	 * forceAlign also removes the text. All four compound slots and the background are set on
	 * every call, so an earlier icon is replaced.
	 */
	public final void setIcon(Bitmap icon, int pad, String align, boolean forceAlign) {
		TextView v = textView;
		Drawable leftDraw = null;
		Drawable rightDraw = null;
		Drawable bottomDraw = null;
		Drawable topDraw = null;
		Drawable bg = null;
		boolean padding = false;
		
		Drawable draw = new BitmapDrawable(icon);
		if (forceAlign) { v.setText(null); }
		
		// "c" or forceAlign puts the icon behind the text
		if (forceAlign || "c".equalsIgnoreCase(align)) {
			padding = true;
			bg = draw;
		} else if (align == null || "l".equalsIgnoreCase(align)) {
			leftDraw = draw;
		} else if ("t".equalsIgnoreCase(align)) {
			topDraw = draw;
		} else if ("b".equalsIgnoreCase(align)) {
			bottomDraw = draw;
		} else {
			rightDraw = draw; // default
		}
		
		// For a background icon, pad is horizontal padding around the text; for a side icon, pad
		// is the gap between icon and text, and view padding is cleared.
		if (padding) {
			v.setPadding(pad, 0, pad, 0);
		} else {
			v.setCompoundDrawablePadding(pad);
			v.setPadding(0, 0, 0, 0);
		}
		
		v.setCompoundDrawablesWithIntrinsicBounds(leftDraw, topDraw, rightDraw, bottomDraw);
		v.setBackgroundDrawable(bg);
	}

	public final void setText(CharSequence value) {
		textView.setText(value);
	}
	
	public final Intent getIntent() {	
		return intent;
	}
	
	public final void setLinkColor(int color) {
		textView.setLinkTextColor(color);
	}
	
	public final void setTextGravity(int value) {
		textView.setGravity(value);
	}
	
	TextView textView;
	Intent intent;
}
