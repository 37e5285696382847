package com.ixrerel.PicSayUI.tools;

import IxraRio.AffineMatrix;
import IxraRio.CGPoint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.view.Scale;

import com.ixrerel.widget.Overlay;
import com.ixrerel.widget.ShapeState;

/**
 * Overlay that draws a fixed bitmap centred on its point; alpha 0 hides it.
 */
public class BitmapOverlay extends Overlay {
	final Bitmap bitmap;

	public BitmapOverlay(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public CGPoint getPoint(CGPoint outPoint, ShapeState state) {
		// The point is stored as x then y in state.points, at the offset returned by indexOf.
		int index = state.indexOf(this);
		outPoint.set(state.points[index + 0], state.points[index + 1]);
		return outPoint;
	}

	@Override
	public void setPoint(float x, float y, ShapeState state) {
		int index = state.indexOf(this);
		state.points[index + 0] = x;
		state.points[index + 1] = y;
	}

	@Override
	public void layout(ShapeState.DrawContext draw, int index) {
		ShapeState state = draw.state;
		// Object 0 of the state must be an AffineMatrix. The point is mapped by it, then
		// multiplied by the screen density.
		AffineMatrix m = (AffineMatrix) state.getObject(0);
		CGPoint point = CGPoint.transform(draw.scratch, state.points[index + 0], state.points[index
				+ 1], m);
		float density = Scale.scale;
		point.x *= density;
		point.y *= density;
		// center the bitmap on the point
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		// For example, a 40x20 bitmap at point 100,50 gets left 80 and top 40.
		left = Math.round(point.x - width * 0.5f);
		top = Math.round(point.y - height * 0.5f);
	}

	@Override
	public void draw(ShapeState.DrawContext draw, int selected, int alpha, int colorIndex) {
		// if alpha is zero, the overlay is not drawn at all
		if (alpha > 0) {
			Canvas canvas = draw.canvas;
			Paint paint = draw.paint;
			// The alpha stays set on draw.paint after this call.
			paint.setAlpha(alpha);
			canvas.drawBitmap(bitmap, left, this.top, paint);
		}
	}

}
