/*
 * Round slider thumb that fills an oval with the color it is given and redraws when that color
 * changes.
 */
package com.ixrerel.PicSayUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import app.view.Graphics;
import app.view.Scale;

public class ThumbView extends View implements ColorTarget {

	int color;

	public ThumbView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The paint and rect are shared objects from `Graphics`, so their color and bounds are
		// overwritten here on every draw.
		Paint paint = Graphics.shadowPaint;
		RectF boundary = Graphics.tempRectF;
		boundary.set(0, 0, getWidth(), getHeight());
		// Insets by one scaled unit so the oval stays inside the view edges.
		float inset = 1f * Scale.scale;
		boundary.inset(inset, inset);

		paint.setColor(color);
		canvas.drawOval(boundary, paint);
	}

	@Override
	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

}
