/*
 * Draws a StrokeStyle as a drawable. The constructor passes the style, a new paint and an empty
 * rectangle to the style's buildPath, keeps the returned path, and snaps the rectangle to whole
 * pixels. Drawing moves the canvas to the rectangle's top-left corner and hands the canvas, both
 * paths and the paint to the style's draw. The intrinsic size comes from the rectangle's right and
 * bottom edges.
 */
package com.ixrerel.PicSayUI.Legacy;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.ixrerel.picture.StrokeStyle;

public class OutlinedTextDrawable extends Drawable {

	final Path path;
	final Paint paint;
	final RectF border;
	final StrokeStyle strokeStyle;
	
	public OutlinedTextDrawable( StrokeStyle strokeStyle ) {
		this.strokeStyle = strokeStyle;
		paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		border = new RectF();
		// The paint and border must exist before this call, because buildPath receives them along
		// with the style.
		path = strokeStyle.style.buildPath( strokeStyle, paint, border );
		DrawUtils.snapRectToPixels( border );
	}
	
	public StrokeStyle getLayer() {
		return strokeStyle;
	}

	@Override
	public void draw( Canvas canvas ) {
		canvas.save();
		canvas.translate( border.left, border.top );
		strokeStyle.style.draw( canvas, strokeStyle.path, path, paint );
		canvas.restore();
	}

	@Override
	public int getIntrinsicHeight() {
		// This uses the bottom edge rather than the height, so any top offset counts toward the
		// size. For example, a border from 2 to 10.3 gives 11.
		return (int) Math.ceil( border.bottom );
	}

	@Override
	public int getIntrinsicWidth() {
		return (int) Math.ceil( border.right );
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha( int alpha ) {}

	@Override
	public void setColorFilter( ColorFilter cf ) {}

}
