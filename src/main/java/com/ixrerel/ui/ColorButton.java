/*
 * Paints a filled colour square over the bar button's normal drawing, centred on its drawable.
 */
package com.ixrerel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

/**
 * A bar button that shows a colour swatch inside its drawable.
 */
public class ColorButton extends BarButton {
	public int color;
	final Paint paint = new Paint();

	public ColorButton(Context context) {
		super(context);
	}

	public ColorButton(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public void setColor(int color) {
		this.color = color;
		// Redraws so the new colour shows.
		invalidate();
	}

	@Override
	protected void drawContent(Canvas canvas) {
		// The swatch is drawn after the button's own content, so it lies on top of the icon.
		super.drawContent(canvas);
		Rect r = drawable.getBounds();
		paint.setColor(color);
		// The square is the middle half of the drawable's bounds: bounds 0 to 48 give 12 to 36,
		// with integer division.
		canvas.drawRect(r.left + r.width() / 4, r.top + r.height() / 4, r.right - r.width() / 4, r.bottom - r.height() / 4, paint);
	}
}
