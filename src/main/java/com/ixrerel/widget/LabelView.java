/*
 * Draws one string at a stored baseline with a Paint handed in from outside, and sizes its frame
 * from that paint's font metrics. layoutText or positionText must run before drawing or fitting,
 * because they store the paint and baseline that onDraw and fitToText read. fitToText can later
 * widen the frame to the measured text plus any background's intrinsic width.
 */
package com.ixrerel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.view.AbsoluteLayout;

public class LabelView extends View {
	protected Paint paint;
	
	public float baseline;
	
	public String label;
	protected String text;
	
	public float extraWidth;
	
	protected int textColor = 0xFFFFFFFF;
	
	public LabelView(Context context) {
		super(context);
	}
	
	public void layoutText(Paint paint, float y) {
		this.paint = paint;
		String text = getText();
		float width = text != null ? paint.measureText(text) : 0.0f;
		
		positionText(paint, width, y);
	}
	
	public void positionText(Paint paint, float width, float y) {
		this.paint = paint;
		
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// Ascent is negative, so with ascent -12 and descent 4 the frame is 16 tall and the
		// baseline sits 12 below its top.
		float height = (fm.descent - fm.ascent);
		
		baseline = -fm.ascent;
		
		// The top is y plus the negative ascent, so y marks where the text baseline lands in the
		// parent.
		AbsoluteLayout.setFrame(this, 0.0f, fm.ascent + y, (int)width, (int)height);
	}
	
	public final Paint getPaint() { return paint; }
	
	public void fitToText() {
		AbsoluteLayout.AbsoluteLayoutParams lp = (AbsoluteLayout.AbsoluteLayoutParams)getLayoutParams();
		int originalWidth = lp.width;
		
		// Rounding up keeps a fractional measured width from clipping the last glyph.
		int width = getText() != null ? (int)Math.ceil(getPaint().measureText(getText())) : 0;
		Drawable background = getBackground();
		if (background != null)
			width += background.getIntrinsicWidth();
		
		// The frame is reset only when the width really changes, keeping the existing x, y and
		// height.
		if (width != originalWidth)
			AbsoluteLayout.setFrame(this, lp.x, lp.y, width, lp.height);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		String text = getText();
		if (text != null) {
			Paint paint = getPaint();
			// Right-aligned paint anchors the text at the right edge; any other alignment starts
			// it at the left.
			float leftPoint = paint.getTextAlign() == Paint.Align.RIGHT ? getWidth() : 0.0f;
			canvas.drawText(text, leftPoint, baseline, paint);
		}
	}
	
	public String getText() { return text; }
	
	public void setText(String text) {
		this.text = text;
		// Only a redraw is requested; the frame keeps its size until fitToText or a layout call
		// runs again.
		invalidate();
	}
}
