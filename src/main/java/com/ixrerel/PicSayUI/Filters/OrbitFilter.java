/*
 * Draws an editing overlay from four consecutive floats in the panel's values array (x, y, radius
 * and angle), found at this element's offset. drawAt maps the position through the panel's matrix
 * and sets the inherited bounds. draw then centres a dashed ring and a dot on those bounds, so
 * drawAt must run first.
 */
package com.ixrerel.PicSayUI.Filters;

import IxraRio.AffineMatrix;
import IxraRio.CGPoint;
import IxraRio.CGRect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import app.view.Graphics;
import app.view.Scale;
import com.ixrerel.widget.Element;
import com.ixrerel.widget.AboutPanel;

public class OrbitFilter extends Element {
	final Bitmap dotBitmap;

	public OrbitFilter() {
		// Bitmap for the dot drawn on the orbit.
		dotBitmap = Graphics.createShadowBitmap(10.0f);
	}

	@Override
	public int size() {
		// Claims four slots in the store; a subclass appends its own slots after these.
		return 4;
	}

	@Override
	public CGPoint transformPoint(CGPoint point, AboutPanel store) {
		int p = store.offsetOf(this);
		point.set(store.values[p + 0], store.values[p + 1]);
		return point;
	}

	@Override
	public void scaleAt(float x, float y, AboutPanel store) {
		int p = store.offsetOf(this);
		store.values[p + 0] = x;
		store.values[p + 1] = y;
	}

	@Override
	public void drawAt(AboutPanel.DrawContext state, int p) {
		AboutPanel store = state.panel;
		float scale = Scale.scale;

		AffineMatrix mat = (AffineMatrix)state.panel.copyAt(0);
		// Map the stored position through the matrix.
		CGPoint point = CGPoint.transform(state.point, store.values[p+0], store.values[p+1], mat);
		point.x *= scale;
		point.y *= scale;
		// Half-size of the bounds is the on-screen ring radius plus half the dot plus one pixel,
		// so the dot isn't clipped. Radius 20, m00 1, scale 2 and dot height 10 give 46, so the
		// bounds are 92 square.
		final float f = (store.values[p + 2]) * mat.m00 *
		// Screen density scale.
				scale +
				0.5f * dotBitmap.getHeight() +		// Half the dot's height
				1.0f;

		bounds.width = bounds.height = 2 * f;
		bounds.x = point.x - f;
		bounds.y = point.y - f;
	}

	@Override
	public void draw(AboutPanel.DrawContext state, int p, int selection, int flags) {
		// Selection also serves as the alpha of the strokes and the dot, so zero draws nothing.
		if (selection > 0) {
			AboutPanel store = state.panel;
			float scale = Scale.scale;

			float rot = store.values[p + 3];

			AffineMatrix mat = (AffineMatrix) state.panel.copyAt(0);

			final Canvas canvas = state.canvas;
			final float radius = store.values[p + 2] * mat.m00 * scale;
			final float cx = CGRect.centerX(bounds);
			final float cy = CGRect.centerY(bounds);

			final Paint strokePaint = state.strokePaint;
			// Dash and gap are each a twenty-fourth of the circumference, giving 12 dashes. The
			// phase moves with the angle so the dashes turn with the dot.
			strokePaint.setPathEffect(new DashPathEffect(new float[] {
					(float) (radius * Math.PI * 2) / 24,
					(float) (radius * Math.PI * 2) / 24 },
					-rot / 360 * (float) (radius * Math.PI * 2) + 
					(float) (radius * Math.PI * 2) / 24 / 2));
			strokePaint.setStrokeWidth(2.5f * scale);
			// Shadow pass: 255 shifted by 23 and masked gives 0x7F000000, black at about half
			// alpha, under the thinner pass that follows.
			strokePaint.setColor(0x00000000 | (selection << 23 & ~0xFFFFFF));
			canvas.drawCircle(cx, cy, radius, strokePaint);

			strokePaint.setStrokeWidth(2 * scale);
			strokePaint.setColor(0x00ffffff | (selection << 24));
			canvas.drawCircle(cx, cy, radius, strokePaint);
			// Clears the dash so later users of the shared paint draw solid strokes.
			strokePaint.setPathEffect(null);

			// Draw the dot on the orbit at the current angle.
			final double radians = Math.toRadians(rot);
			// With y growing downward, angle 0 puts the dot straight below the centre and 90 puts
			// it to the left.
			float px = cx - (float)Math.sin(radians) * radius;
			float py = cy + (float)Math.cos(radians) * radius;

			final Paint bitmapPaint = state.paint;
			bitmapPaint.setAlpha(selection);
			canvas.drawBitmap(dotBitmap, px - dotBitmap.getWidth() / 2, py - dotBitmap.getHeight() / 2, bitmapPaint);
		}
	}

	public float getRadius(AboutPanel store) {
		int p = store.offsetOf(this);
		return (store.values[p + 2]) * ((AffineMatrix)store.copyAt(0)).m00;
	}

	public void setRadius(float radius, AboutPanel store) {
		int p = store.offsetOf(this);
		store.values[p + 2] = radius;
	}

	public float getAngle(AboutPanel store) {
		int p = store.offsetOf(this);
		return store.values[p + 3];
	}

	public void setAngle(float angle, AboutPanel store) {
		int p = store.offsetOf(this);
		store.values[p + 3] = angle;
	}
}
