/*
 * Paints a bitmap scaled to fill the padded area of a button, cropping it centrally so its aspect
 * ratio matches that area. onSizeChanged sets the target area and clears the cached crop, and
 * setBitmap also clears it. onDraw computes the crop lazily and draws only the bitmap, not the
 * button's own content.
 */
package com.ixrerel.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

public class ImageButton extends Button {

	Rect bounds;
	Rect destRect;
	Bitmap bitmap;
	
	public ImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.destRect = null;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = this.bitmap;
		if (bitmap == null || bitmap.isRecycled())
			return;
		Rect destRect;
		// The crop in bitmap pixels is rebuilt only after a size or bitmap change. A 200x100
		// bitmap drawn into a 50x50 area gives scale 100 / 50 = 2 and a crop 100 wide, from x 50
		// to 150, at full height.
		if ((destRect = this.destRect) == null) {
			destRect = this.destRect = new Rect();
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			int width = bounds.width();
			int height = bounds.height();
			float scale;
			if (height * bitmapWidth > width * bitmapHeight) {
				scale = bitmapHeight / (float)height;
			} else {
				scale = bitmapWidth / (float)width;
			}
			destRect.right = (int)(width * scale);
			destRect.left = (bitmapWidth - destRect.right) / 2;
			destRect.right += destRect.left;
			destRect.bottom = (int)(height * scale);
			destRect.top = (bitmapHeight - destRect.bottom) / 2;
			destRect.bottom += destRect.top;
		}
		canvas.drawBitmap(bitmap, destRect, bounds, null);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Rect rect;
		if ((rect = bounds) == null)
			rect = bounds = new Rect();
		rect.left = getPaddingLeft();
		rect.top = getPaddingTop();
		rect.right = w - getPaddingRight();
		rect.bottom = h - getPaddingBottom();
		destRect = null;
	}
}
