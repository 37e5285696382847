/*
 * Holds shared static drawing state: reusable scratch geometry, paints and screen-derived sizes,
 * plus helpers that build a shadowed circle bitmap and decode a binary path resource.
 * updateMetrics reads the display metrics and stores the density in Scale.scale. From the screen
 * size and density it sets text sizes, padding, baseSize, the large-screen flag and the
 * CanvasSprite lock size. createShadowBitmap reads Scale.scale, so its pixel size follows the last
 * metrics update.
 */
package app.view;

import IxraRio.CGRect;
import IxraRio.AffineMatrix;
import IxraRio.CGPoint;
import IxraRio.CGSize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ixrerel.BitmapAllocator;
import com.ixrerel.Shared.CanvasSprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Graphics
{
	/**
	 * Scratch objects shared by all callers; a value left in one can be overwritten by the next
	 * user.
	 */
	public static final CGRect bounds = new CGRect();
	public static final CGSize tempSize = new CGSize();
	public static final CGPoint tempPoint = new CGPoint();
	public static final AffineMatrix tempTransform = new AffineMatrix();
	public static float baseSize;
	public static float padding;

	public static final Insets scaler = new Insets();

	public static final Matrix transform = new Matrix();
	public static final float[] matrixValues = new float[9];

	public static final Paint fillPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	public static final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	public static final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	public static float defaultTextSize = 48.0F;
	public static final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.SUBPIXEL_TEXT_FLAG|Paint.DEV_KERN_TEXT_FLAG);
	public static final TextPaint subtitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.SUBPIXEL_TEXT_FLAG|Paint.DEV_KERN_TEXT_FLAG);
	public static final Rect tempRect = new Rect();
	public static final RectF tempRectF = new RectF();

	public static boolean initialized = false;
	public static boolean isLargeScreen = false;
	public static int screenDp = 0;

	public static final boolean supportsLayers = (PlatformCompat.sdkVersion >= 21);
	private static int counter = 0;

	/**
	 * Returns a square bitmap sized in pixels but drawn in density-independent units. For radius
	 * 20 at scale 2 it is round(2 × 26 × 2) = 104 px wide, with the centre at (26, 26) after the
	 * canvas scale. The 6-unit margin leaves room for the blur and the shadow's 1-unit downward
	 * offset.
	 */
	public static Bitmap createShadowBitmap(float radius)
	{
		float scale = Scale.scale;
		float margin = 6.0F;
		int imageSize = Math.round(2.0F * (radius + margin) * scale);
		Bitmap bitmap = BitmapAllocator.createBitmap(imageSize, imageSize, true);
		bitmap.eraseColor(0);

		Canvas canvas = new Canvas(bitmap);
		canvas.scale(scale, scale);

		float midX = radius + margin;
		float midY = midX;
		Paint paint = shadowPaint;
		paint.setMaskFilter(new BlurMaskFilter(3.0F, BlurMaskFilter.Blur.NORMAL));
		paint.setColor(0x80000000);
		canvas.drawCircle(midX, midY + 1.0F, radius, paint);

		// The mask filter must be cleared because shadowPaint is shared and the white disc should
		// be sharp; the paint is left blue and unfiltered on return.
		paint.setMaskFilter(null);
		paint.setColor(-1);
		canvas.drawCircle(midX, midY, radius, paint);

		paint.setColor(0xff007aff);
		canvas.drawCircle(midX, midY, radius * 0.75F, paint);
		return bitmap;
	}

	/**
	 * Reads one command byte at a time until a 0 byte: 110 does nothing and 78 closes the contour.
	 * Any other byte is followed by two big-endian floats, used by 109 for moveTo and 108 for
	 * lineTo; 99 reads four more for cubicTo, and an unknown byte still consumes its two floats.
	 * Returns null on a read error, including a stream that ends before the 0 byte, or on an
	 * unknown resource id, and the stream is closed either way.
	 */
	public static Path loadPath(Resources res, int resId)
	{
		InputStream stream = null;
		try {
			stream = res.openRawResource(resId);
			DataInputStream f = new DataInputStream(stream);

			Path path = new Path();
			for (;;)
			{
				int cmd = f.readByte();
				if (cmd == 0) {
					break;
				}
				else if (cmd == 110) { }
				else if (cmd == 78) {
					path.close();
				}
				else {
					float x1 = f.readFloat(), y1 = f.readFloat();
					if (cmd == 109) {
						path.moveTo(x1, y1);
					}
					else if (cmd == 108) {
						path.lineTo(x1, y1);
					}
					else if (cmd == 99) {
						float x2 = f.readFloat(), y2 = f.readFloat();
						float x3 = f.readFloat(), y3 = f.readFloat();
						path.cubicTo(x1, y1, x2, y2, x3, y3);
					}
				}
			}
			return path;
		} catch (IOException ex) {
			return null;
		} catch (Resources.NotFoundException ex) {
			// Invalid resource ID.
		}
		finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ex) {}
		}
		return null;
	}
	
	public static void updateMetrics(Context context)
	{
		DisplayMetrics metrics = null;
		// From API 24 the real size of the default display is tried first; any failure falls back
		// to the resource metrics.
		if (PlatformCompat.sdkVersion >= 24)
		{
			try {
				WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				metrics = new DisplayMetrics();
				display.getRealMetrics(metrics);
			} catch (Exception ex) {
				metrics = null;
			}
		}
		if (metrics == null) {
			metrics = context.getResources().getDisplayMetrics();
		}

		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		float scale = metrics.density;
		Scale.scale = scale;

		labelPaint.setTextSize(22.0F * scale);

		// The sides are sorted so width is the shorter one in either orientation, and the lock
		// takes half of each with the long side as its width. For 1080×1920 at density 2.625 the
		// lock is 960×540, and the smallest width is (int)411.4 = 411 dp.
		int width = screenHeight, height = screenWidth;
		if (width > height)
		{
			int maxWidth = width;
			width = height;
			height = maxWidth;
		}

		CanvasSprite.lock.width = height / 2;
		CanvasSprite.lock.height = width / 2;

		int smallestWidthDp = (int)(width / scale);
		boolean largeScreen;
		// Under 533 dp counts as normal and 533 dp or more as large; the example above gets
		// baseSize 48 and padding round(32 × 2.625) = 84.
		if (smallestWidthDp < 533) {
			largeScreen = false;
		}
		else if (smallestWidthDp < 720) {
			largeScreen = true;
		}
		else {
			largeScreen = true;
		}
		isLargeScreen = largeScreen;
		screenDp = smallestWidthDp;

		if (isLargeScreen)
		{
			baseSize = 56.0F;
			titlePaint.setTextSize(22.0F * scale);
			padding = Math.round(36.0F * scale);
		}
		else {
			baseSize = 48.0F;
			titlePaint.setTextSize(22.0F * scale);
			padding = Math.round(32.0F * scale);
		}

		titlePaint.setColor(0xffdddddd);
		subtitlePaint.setTextSize(22.0F * scale);
	}
}
