/*
 * Fills a path with a single color, using the shared shadow paint from Graphics. The intrinsic
 * size is the given width and height, each rounded up. When built from a StrokeStyle, it also
 * keeps that style's maxWidth and closed flag, so copyTo can write the path, extents and flags
 * back into another StrokeStyle.
 */
package com.ixrerel.PicSayUI.Legacy;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import app.view.Graphics;
import com.ixrerel.picture.StrokeStyle;

public class PathDrawable extends Drawable {

	final Path path;
	final int color;
	private float width, height;
	private float strokeWidth;
	/**
	 * strokeWidth and filled are set only by the StrokeStyle constructor. With the plain
	 * constructor they stay 0 and false, and copyTo writes those values.
	 */
	private boolean filled;	
	
	
	public PathDrawable( Path path, float width, float height, int color ) {
		this.path = path;
		this.width = width;
		this.height = height;
		this.color = color;
	}
	
	public PathDrawable( StrokeStyle strokeStyle, int color ) {
		this( strokeStyle.path, strokeStyle.right, strokeStyle.bottom, color );
		this.strokeWidth = strokeStyle.maxWidth;
		this.filled = strokeStyle.closed;
	}
	
	public void copyTo( StrokeStyle strokeStyle ) {
		// The same Path instance is assigned, so the drawable and the target style share one path
		// object.
		strokeStyle.path = this.path;
		strokeStyle.right = this.width;
		strokeStyle.bottom = this.height;
		strokeStyle.maxWidth = this.strokeWidth;
		strokeStyle.closed = this.filled;
	}

	@Override
	public void draw( Canvas canvas ) {
		// The shared paint's color is overwritten on every draw. Its style and other settings are
		// whatever that shared paint already holds.
		Paint paint = Graphics.shadowPaint;
		paint.setColor( color );
		canvas.drawPath( path, paint );
	}

	@Override
	public int getIntrinsicHeight() {
		return (int) Math.ceil( height );
	}

	@Override
	public int getIntrinsicWidth() {
		// Rounds up, so a width of 20.2 reports 21.
		return (int) Math.ceil( width );
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha( int alpha ) {}

	@Override
	public void setColorFilter( ColorFilter arg0 ) {}

}
