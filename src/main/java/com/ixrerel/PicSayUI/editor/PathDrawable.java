/*
 * Drawable showing a font preview Path with the shared shadow paint set to black. Its intrinsic
 * size is the path's right and bottom edges rounded up, so a path already moved to the origin, as
 * FontLoadTask does, fits exactly; e.g. right 80.3 gives width 81.
 */
package com.ixrerel.PicSayUI.editor;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.view.Graphics;

public class PathDrawable extends Drawable {
	
	private Path path;
	private int width, height;
	
	public PathDrawable(Path path) {
		setPath(path);
	}
	
	/**
	 * A null path keeps the previous width and height and makes draw do nothing.
	 */
	public void setPath(Path path) {
		this.path = path;
		if (path != null) {
			RectF bounds = Graphics.tempRectF;
			this.path.computeBounds(bounds, false);
			width = (int) (Math.ceil(bounds.right));
			height = (int) (Math.ceil(bounds.bottom));
		}
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}
	
	@Override
	public void setDither(boolean dither) {
	}
	
	@Override
	public void setFilterBitmap(boolean filter) {
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (path != null) {
			Paint paint = Graphics.shadowPaint;
			paint.setColor(0xff000000);
			canvas.drawPath(path, paint);
		}
	}
}
