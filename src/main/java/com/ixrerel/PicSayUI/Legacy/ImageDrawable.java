/*
 * A Drawable that paints a BitmapSprite's bitmap at the canvas origin and reports that bitmap's
 * size as both its intrinsic and its minimum size. The bitmap is fetched from the sprite on every
 * call. A Paint is created lazily, only once a color filter or filtering flag is set; until then
 * drawing uses a null paint.
 */
package com.ixrerel.PicSayUI.Legacy;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.ixrerel.Shared.BitmapSprite;

/**
 * For drawing bitmap in generic drawing containers.
 */
public class ImageDrawable extends Drawable {
	private final BitmapSprite bitmapSource;
	private Paint paint;

	public ImageDrawable(BitmapSprite bitmapSource) {
		this.bitmapSource = bitmapSource;
	}

	public BitmapSprite getBitmapSource() {
		return bitmapSource;
	}

	@Override
	public void draw(Canvas canvas) {
		// paint may still be null here, and the canvas then draws with default settings.
		canvas.drawBitmap(bitmapSource.getBitmap(), 0, 0, paint);
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmapSource.getBitmap().getHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		return bitmapSource.getBitmap().getWidth();
	}

	@Override
	public int getMinimumHeight() {
		return bitmapSource.getBitmap().getHeight();
	}

	@Override
	public int getMinimumWidth() {
		return bitmapSource.getBitmap().getWidth();
	}

	@Override
	public int getOpacity() {
		// Always reported as translucent, whatever the bitmap's contents.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int arg) {
		// layer-wide alpha is not supported
	}

	@Override
	public void setColorFilter(ColorFilter filter) {
		if (paint == null) {
			// Created with bitmap filtering on, unlike the plain Paint that setFilterBitmap
			// creates when it runs first.
			paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		}
		paint.setColorFilter(filter);
	}

	@Override
	public void setFilterBitmap(boolean filtered) {
		if (paint == null) {
			paint = new Paint();
		}
		paint.setFilterBitmap(filtered);
	}
}
