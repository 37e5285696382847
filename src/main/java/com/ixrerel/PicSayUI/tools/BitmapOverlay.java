package com.ixrerel.PicSayUI.tools;

import IxraRio.AffineMatrix;
import IxraRio.CGPoint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.view.Scale;

import com.ixrerel.widget.AboutPanel;
import com.ixrerel.widget.Element;

/**
 * Element that draws a fixed bitmap centred on its point; alpha 0 hides it.
 */
public class BitmapOverlay extends Element {
	final Bitmap bitmap;

	public BitmapOverlay(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public int size() {
		return 2;
	}

	@Override
	public CGPoint transformPoint(CGPoint outPoint, AboutPanel state) {
		// The point is stored as x then y in state.values, at the offset returned by offsetOf.
		int index = state.offsetOf(this);
		outPoint.set(state.values[index + 0], state.values[index + 1]);
		return outPoint;
	}

	@Override
	public void scaleAt(float x, float y, AboutPanel state) {
		int index = state.offsetOf(this);
		state.values[index + 0] = x;
		state.values[index + 1] = y;
	}

	@Override
	public void drawAt(AboutPanel.DrawContext draw, int index) {
		AboutPanel state = draw.panel;
		// Slot 0 of the state must be an AffineMatrix. The point is mapped by it, then
		// multiplied by the screen density.
		AffineMatrix m = (AffineMatrix) state.copyAt(0);
		CGPoint point = CGPoint.transform(draw.point, state.values[index + 0], state.values[index
				+ 1], m);
		float density = Scale.scale;
		point.x *= density;
		point.y *= density;
		// center the bitmap on the point
		bounds.width = bitmap.getWidth();
		bounds.height = bitmap.getHeight();
		// For example, a 40x20 bitmap at point 100,50 gets left 80 and top 40.
		bounds.x = Math.round(point.x - bounds.width * 0.5f);
		bounds.y = Math.round(point.y - bounds.height * 0.5f);
	}

	@Override
	public void draw(AboutPanel.DrawContext draw, int selected, int alpha, int colorIndex) {
		// if alpha is zero, the overlay is not drawn at all
		if (alpha > 0) {
			Canvas canvas = draw.canvas;
			Paint paint = draw.paint;
			// The alpha stays set on draw.paint after this call.
			paint.setAlpha(alpha);
			canvas.drawBitmap(bitmap, bounds.x, bounds.y, paint);
		}
	}

}
