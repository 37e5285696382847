/*
 * Extends the orbit overlay with a fifth stored float, a spread that is added to the radius. It
 * draws an outer dashed ring at radius plus spread around the inner ring drawn by the parent.
 * drawAt sizes the bounds to the outer ring so that both rings and the outer dot fit.
 */
package com.ixrerel.PicSayUI.Filters;

import IxraRio.AffineMatrix;
import IxraRio.CGPoint;
import IxraRio.CGRect;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import app.view.Scale;
import com.ixrerel.widget.AboutPanel;

public class SpreadRingFilter extends OrbitFilter {
	public float getSpread(AboutPanel store) {
		int p = store.offsetOf(this);
		// Outer radius: (spread + radius) times m00. Radius 20, spread 5 and m00 1 return 25.
		return (store.values[p + 4] + store.values[p + 2]) * ((AffineMatrix)store.copyAt(0)).m00;
	}

	@Override
	public int size() {
		return super.size() + 1;
	}

	public void setSpread(float spread, AboutPanel store) {
		int p = store.offsetOf(this);
		store.values[p + 4] = spread;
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
		final float f = (store.values[p + 2] + store.values[p + 4]) * mat.m00 *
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
		if (selection > 0) {
			AboutPanel store = state.panel;
			float scale = Scale.scale;

			float rot = store.values[p + 3];

			AffineMatrix mat = (AffineMatrix) state.panel.copyAt(0);

			final Canvas canvas = state.canvas;
			final float radius = store.values[p + 2] * mat.m00 * scale;
			final float cx = CGRect.centerX(bounds);
			final float cy = CGRect.centerY(bounds);

			final float spreadRadius = store.values[p + 4] * mat.m00 * scale;

			final Paint strokePaint = state.strokePaint;
			// Uses the parent's twelve-dash pattern on the outer circumference, but subtracts the
			// half-dash offset instead of adding it.
			strokePaint.setPathEffect(new DashPathEffect(new float[] {
					(float) ((radius + spreadRadius) * Math.PI * 2) / 24,
					(float) ((radius + spreadRadius) * Math.PI * 2) / 24 },
					-rot / 360 * (float) ((radius + spreadRadius) * Math.PI * 2) + 
					(float) ((radius + spreadRadius) * Math.PI * 2) / 24 / -2));

			strokePaint.setColor(0x00000000 | (selection << 23 & ~0xFFFFFF));
			strokePaint.setStrokeWidth(2.5f * scale);
			canvas.drawCircle(cx, cy, radius + spreadRadius, strokePaint);
			strokePaint.setColor(0x00007AFF | (selection << 24));
			strokePaint.setStrokeWidth(2 * scale);
			canvas.drawCircle(cx, cy, radius + spreadRadius, strokePaint);
			strokePaint.setPathEffect(null);

			// The parent call also sets the bitmap paint's alpha to selection, which the outer dot
			// below reuses.
			super.draw(state, p, selection, flags);	// Draw the inner ring and its dot.

			// Draw the dot on the outer ring.
			final Paint bitmapPaint = state.paint;
			// The outer dot sits at angle zero, to the right of the centre, and does not follow
			// the stored angle.
			canvas.drawBitmap(dotBitmap, 
					radius + spreadRadius + cx - dotBitmap.getWidth() / 2,
					cy - dotBitmap.getHeight() / 2,
					bitmapPaint);
		}
	}
}
