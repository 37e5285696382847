/*
 * Paints an alpha-only bitmap mask in a single tint color, placed inside its bounds by a gravity.
 * The mask is either a given bitmap or a path drawn white onto an ALPHA_8 bitmap scaled by a
 * display factor; the path comes from a resource or is passed in. Bitmap, colors and gravity live
 * in a TintedState that drawables made through getConstantState share until mutate copies it.
 * setAlpha and setTintColor derive the drawn color from the base tint and an alpha, and draw
 * recomputes the placed rectangle lazily after the bounds or gravity change.
 */
package com.ixrerel.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import app.view.Graphics;
import app.view.Scale;
import com.ixrerel.BitmapAllocator;

public class TintedBitmapDrawable extends Drawable {
	protected TintedState state;
	
	private boolean mutated;
	private boolean boundsDirty;
	
	private final Rect gravityBounds = new Rect();
	
	public TintedBitmapDrawable(Bitmap bitmap, int color) {
		state = new TintedState(bitmap);
		state.baseColor = color;
		state.color = color;
	}
	
	public TintedBitmapDrawable(android.content.res.Resources res, int pathRes, int destinationWidth, int destinationHeight, int color) {
		this(res, pathRes, destinationWidth, destinationHeight, color, Scale.scale);
	}
	
	public TintedBitmapDrawable(android.content.res.Resources res, int pathRes, int destinationWidth, int destinationHeight, int color, float scale) {
		int scaledWidth = Math.round(destinationWidth * scale);
		int scaledHeight = Math.round(destinationHeight * scale);
		
		android.graphics.Path path = Graphics.loadPath(res, pathRes);
		Bitmap bitmap = null;
		if (path != null) {
			// ALPHA_8 keeps only coverage, so the paint color at draw time decides the visible
			// tint.
			bitmap = BitmapAllocator.createBitmap(scaledWidth, scaledHeight, true, Bitmap.Config.ALPHA_8);
			if (bitmap != null) {
				bitmap.eraseColor(Color.TRANSPARENT);
				
				Canvas pathCanvas = new Canvas(bitmap);
				// The path is in unscaled units; scaling the canvas maps it onto the pixel-sized
				// bitmap, so a 24 by 24 destination at scale 2 becomes 48 by 48 pixels.
				pathCanvas.scale(scale, scale);
				
				Paint shadowPaint = Graphics.shadowPaint;
				shadowPaint.setColor(Color.WHITE);
				pathCanvas.drawPath(path, shadowPaint);
			}
		}
		
		// If the path or the bitmap is missing, the state holds a null bitmap, and draw and the
		// intrinsic sizes then treat the drawable as empty.
		state = new TintedState(bitmap);
		state.baseColor = color;
		state.color = color;
	}
	
	public TintedBitmapDrawable(android.graphics.Path path, int destinationWidth, int destinationHeight, int color) {
		float scale = Scale.scale;
		int scaledWidth = Math.round(destinationWidth * scale);
		int scaledHeight = Math.round(destinationHeight * scale);
		
		Bitmap bitmap = BitmapAllocator.createBitmap(scaledWidth, scaledHeight, true, Bitmap.Config.ALPHA_8);
		if (bitmap != null) {
			bitmap.eraseColor(Color.TRANSPARENT);
			
			Canvas pathCanvas = new Canvas(bitmap);
			pathCanvas.scale(scale, scale);
			
			Paint shadowPaint = Graphics.shadowPaint;
			shadowPaint.setColor(Color.WHITE);
			pathCanvas.drawPath(path, shadowPaint);
		}
		
		state = new TintedState(bitmap);
		state.baseColor = color;
		state.color = color;
	}
	
	private TintedBitmapDrawable(TintedState state, android.content.res.Resources res) {
		this.state = state;
	}
	
	public void setGravity(int gravity) {
		if (state.gravity != gravity) {
			state.gravity = gravity;
			boundsDirty = true;
			invalidateSelf();
		}
	}
	
	public void setTintColor(int tint) {
		if (state.baseColor != tint) {
			// Recovers the alpha last applied, as color alpha times 256 over base alpha plus one;
			// base alpha 255 with color alpha 128 gives 32768 / 256 = 128. The new alpha is then
			// (128 + 1) * 255 >> 8 = 128, so the fade carries over to the new tint.
			int fractionalAlpha = ((state.color >>> 16) & 0xFF00) / ((state.baseColor >>> 24) + 1);
			
			state.baseColor = tint;
			state.color = (((fractionalAlpha + 1) * (tint >>> 24)) << 16) & 0xFF000000;
			state.color |= tint & 0x00FFFFFF;
			
			invalidateSelf();
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		Bitmap bitmap = state.bitmap;
		if (bitmap != null) {
			TintedState state = this.state;
			// The gravity-placed rectangle is recomputed only after setGravity or a bounds change
			// marked it stale.
			if (boundsDirty) {
				Gravity.apply(state.gravity, bitmap.getWidth(), bitmap.getHeight(), getBounds(), gravityBounds);
				boundsDirty = false;
			}
			
			Paint paint = Graphics.shadowPaint;
			// The shared paint's color is set on every draw because the constructors also change
			// it; when state.mutable is set, a fixed opaque color replaces the tint.
			paint.setColor(state.mutable ? 0xFF007AFF : this.state.color);
			
			canvas.drawBitmap(bitmap, null, gravityBounds, paint);
		}
	}
	
	@Override
	public int getChangingConfigurations() { return super.getChangingConfigurations() | state.changingConfigs; }
	
	@Override
	public final ConstantState getConstantState() {
		// Configuration flags are stored in the state before it is handed out, so drawables built
		// from it report them too.
		state.changingConfigs = getChangingConfigurations();
		return state;
	}
	
	@Override
	public int getIntrinsicHeight()  { Bitmap bitmap = state.bitmap; return bitmap != null ? bitmap.getHeight() : 0; }
	
	@Override
	public int getIntrinsicWidth()  { Bitmap bitmap = state.bitmap; return bitmap != null ? bitmap.getWidth() : 0; }
	
	@Override
	public int getOpacity() { return PixelFormat.TRANSLUCENT; }
	
	@Override
	public Drawable mutate() {
		// The state is copied once so later tint, alpha or gravity changes don't reach other
		// drawables that share it.
		if (!mutated && super.mutate() == this) {
			state = new TintedState(state);
			mutated = true;
		}
		return this;
	}
	
	@Override
	public void setAlpha(int alpha) {
		int tintColor = state.baseColor;
		// The new alpha is (alpha + 1) * tint alpha / 256, taken from bits 24 to 31 after the
		// shift. With a tint alpha of 255, alpha 255 stays 255 and alpha 128 gives 129 * 255 >> 8
		// = 128.
		int color = (((alpha + 1) * (tintColor >>> 24)) << 16) & 0xFF000000;
		color |= tintColor & 0x00FFFFFF;
		
		if (color != state.color) {
			state.color = color;
			invalidateSelf();
		}
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) { }
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// Placement depends on the bounds, so the next draw must recompute it.
		boundsDirty = true;
	}
	
	static final class TintedState extends ConstantState {
		Bitmap bitmap;
		int color;
		int baseColor;
		/**
		 * FILL stretches the bitmap over the whole bounds until another gravity is set.
		 */
		int gravity = Gravity.FILL;
		int changingConfigs;
		
		boolean mutable, selected;
		
		TintedState(Bitmap bitmap) {
			super();
			
			this.bitmap = bitmap;
		}
		
		TintedState(TintedState original) {
			// The copy shares the same bitmap object and duplicates only the colors, gravity and
			// flags.
			this(original.bitmap);
			
			this.baseColor = original.baseColor;
			this.color = original.color;
			this.changingConfigs = original.changingConfigs;
			this.gravity = original.gravity;
			this.mutable = original.mutable;
		}
		
		@Override
		public int getChangingConfigurations() { return changingConfigs; }
		
		@Override
		public Drawable newDrawable() { return new TintedBitmapDrawable(this, null); }
		
		@Override
		public Drawable newDrawable(android.content.res.Resources res) { return new TintedBitmapDrawable(this, res); }
	}
}
