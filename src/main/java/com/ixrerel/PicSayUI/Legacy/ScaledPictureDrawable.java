/*
 * Shows a sticker's picture or bitmap, scaled uniformly and centered in its bounds. The scale fits
 * the wider side of the sticker to the given maximum; otherwise it fits the height. On a
 * hardware-accelerated canvas, the picture is rendered once into a bitmap and then dropped, so
 * later draws take the bitmap branch. setFilterBitmap affects only that bitmap path.
 */
package com.ixrerel.PicSayUI.Legacy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.view.PlatformCompat;
import com.ixrerel.PicSay.StickerDrawable;

public class ScaledPictureDrawable extends Drawable {	
	
	Paint paint;
	int intrinsicWidth, intrinsicHeight;
	int scaledWidth, scaledHeight;
	Picture picture;
	float scale;
	int offsetX, offsetY;
	
	private Bitmap bitmap;
	
	public ScaledPictureDrawable( StickerDrawable leaf, int maxWidth, int maxHeight ) {
		float sw = leaf.baseWidth, sh = leaf.baseHeight;
		this.intrinsicWidth = maxWidth; 
		this.intrinsicHeight = maxHeight;
		// For a 200x100 sticker in a 64x64 box, the scale is 64/200 = 0.32, giving 64x32.
		float scale = ( sw > sh ) ? (float) maxWidth / sw : (float) maxHeight / sh;
		this.scale = scale;
		// The cast truncates, so fractional pixels are dropped.
		this.scaledWidth = (int) ( sw * scale );
		this.scaledHeight = (int) ( sh * scale );
		this.picture = leaf.picture;
		this.bitmap = leaf.bitmap;
		// The color filter sits on the paint, so it applies only to bitmap draws. drawPicture uses
		// no paint.
		if( leaf.colorMatrix != null ) {
			this.paint = new Paint();
			paint.setColorFilter( new ColorMatrixColorFilter( leaf.colorMatrix ) );
		}
	}

	@Override
	public void draw( Canvas canvas ) {
		canvas.save();
		canvas.translate( offsetX, offsetY );
		canvas.scale( scale, scale );
		if( picture != null ) {
			// accelerated canvases get the picture rendered once into a bitmap
			if( PlatformCompat.instance.isHardwareAccelerated( canvas ) ) {
				Bitmap converted = bitmap;
				if( converted == null ) {
					try {
						// The bitmap uses the picture's own size, because the canvas is already
						// scaled. Any Throwable, including running out of memory, leaves bitmap
						// null.
						converted = Bitmap.createBitmap( picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888 );
						converted.eraseColor( 0 );
						Canvas c = new Canvas( converted );
						c.drawPicture( picture );
						canvas.drawBitmap( converted, 0, 0, paint );
						bitmap = converted;
					} catch( Throwable e ) {}
				}
				// The picture is cleared after the attempt whether or not it succeeded. From then
				// on only a stored bitmap is drawn.
				picture = null;
			} else {
				canvas.drawPicture( picture );
			}
		} else if( bitmap != null ) {
			canvas.drawBitmap( bitmap, 0, 0, paint );
		}
		canvas.restore();
	}

	@Override
	public int getIntrinsicHeight() {
		return intrinsicHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		return intrinsicWidth;
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	protected void onBoundsChange( Rect bounds ) {
		super.onBoundsChange( bounds );
		// This centers the scaled image. In the 64x32 example within 64x64 bounds, the offsets are
		// 0 and 16.
		offsetX = ( bounds.width() - scaledWidth ) / 2;
		offsetY = ( bounds.height() - scaledHeight ) / 2;
	}

	@Override
	public void setAlpha( int alpha ) {}

	@Override
	public void setColorFilter( ColorFilter cf ) {
	}

	@Override
	public void setDither( boolean dither ) {}

	@Override
	public void setFilterBitmap( boolean filter ) {
		// Takes effect only once the picture is gone and a bitmap exists.
		if( picture == null && bitmap != null ) {
			if( filter ) {
				if( paint == null ) {
					paint = new Paint();
				}
				paint.setFilterBitmap( true );
			} else {
				if( paint != null ) {
					paint.setFilterBitmap( false );
				}
			}
		}
	}
}
