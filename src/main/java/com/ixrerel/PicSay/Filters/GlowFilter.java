/*
 * Overlay that fills the area outside a circle with color, using the inherited center, radius,
 * falloffDistance and amount. Its Paint is built lazily on the first draw with amount above 0, and
 * merge rebuilds it when values change. The paint's anti-alias flag records which of the two modes
 * rebuildPaint chose.
 */
package com.ixrerel.PicSay.Filters;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.ixrerel.PicSay.FloatPoint;
import com.ixrerel.Shared.HistoryDocument;

public class GlowFilter extends FalloffFilter {
	protected Paint paint;
	protected Path path;
	protected float width, height;
	
	public int color = 0xFF000000;
	
	@Override
	public void drawOverlay(Canvas canvas, float width, float height) {
		if (amount > 0) {
			Paint paint = this.paint;
			if (paint == null) {
				paint = this.paint = new Paint();
				// The canvas size is stored only here, when the paint is first built, and the path
				// branch of rebuildPaint uses these stored values.
				this.width = width;
				this.height = height;
				
				rebuildPaint();
			}
			// Anti-alias is set only in the path branch. True means draw the rect-minus-circle
			// path; false means the gradient shader covers the whole canvas.
			if (paint.isAntiAlias()) {
				canvas.drawPath(path, paint);
			}
			else {
				canvas.drawPaint(paint);
			}
		}
	}

	@Override
	public boolean merge(FilterBase blend, boolean merge) {
		boolean result = super.merge(blend, merge);

		final GlowFilter other = (GlowFilter)blend;
		
		if (color != other.color) {
			result = false;

			if (merge) color = other.color;
		}

		if (!result && merge) {
			if (paint != null) rebuildPaint();
		}
		
		return result;
	}

	@Override
	public boolean isActive(HistoryDocument action) {
		// A color with zero alpha is inactive whatever the amount.
		if ((color & 0xFF000000) == 0) return false;
		
		return super.isActive(action);
	}

	@Override
	public int getTypeCode() {
		return 0x73706F74;
	}
	 
	@Override
	public boolean isInteractive() {
		return true;
	}
	
	@Override
	public boolean isOverlay() {
		return true;
	}

	/**
	 * Uses a radial gradient when there is a falloff band, otherwise a
	 * solid fill outside a circular hole.
	 */
	public void rebuildPaint() {
		// Alpha comes from amount, so 0.5 gives round(127.5) = 128, and the color's own alpha is
		// dropped.
		final int colr = (color & 0xFFFFFF) | (Math.round(amount * 255) << 24);
		
		final Paint paint = this.paint;

		final float limit = radius + falloffDistance; 
		float inset = radius / (limit);
		// Radius 90 with falloff 10 gives inset 0.9 and uses the gradient. Radius and falloff both
		// 0 give NaN, which fails this test and takes the path branch.
		if (inset < 0.996f) {
			final float[] stops = new float[] {
				0,
				inset,
				1
			};
			final int[] colors = new int[] {
				0,
				0xFFFFFF & colr,
				colr
			};
			paint.setAlpha(255);
			paint.setShader(new RadialGradient(center.x, center.y, limit, colors, stops, Shader.TileMode.CLAMP));
			paint.setAntiAlias(false);
		}
		else {
			final Path path;
			if (this.path == null) path = this.path = new Path();
			else path = this.path;

			path.rewind();

			final float w = this.width;
			final float h = this.height;
			// The rect is wound counter-clockwise and the circle clockwise, so under the default
			// winding fill they cancel inside the circle and leave a hole.
			path.addRect(-1, -1, w + 1, h + 1, Path.Direction.CCW);
			final FloatPoint center = this.center;
			path.addCircle(center.x, center.y, radius, Path.Direction.CW);

			paint.setShader(null);
			paint.setColor(colr);
			paint.setAntiAlias(true);
		}
	}
}
