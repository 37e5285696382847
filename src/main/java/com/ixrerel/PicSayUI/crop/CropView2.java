/*
 * Draws the crop overlay on top of a pannable, zoomable image: the crop rectangle, a shaded
 * surround, a thin border, optional grid lines and four L-shaped corner brackets. Each change
 * follows one pattern: compare against current(), take a writable state from advance(), set a slot
 * value and optionally attach an animation, then call endUpdate(). The state slots used here are
 * slot 1 for grid opacity, slot 4 for the crop rectangle and slot 5 for the overlay scale.
 * update() reads the rectangle, angle and scale from the CropParams filter and then zooms or pans
 * the view to keep the rectangle visible. setEditor and setConfig must run before update() does
 * any work.
 */
package com.ixrerel.PicSayUI.crop;

import IxraRio.AffineMatrix;
import IxraRio.Animation2;
import IxraRio.CGRect;
import IxraRio.FloatAnimation;
import IxraRio.RectAnimation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Region;
import android.graphics.Shader;

import app.view.Graphics;
import app.view.Insets;
import app.view.ProgressActivity;
import app.view.Scale;

import com.ixrerel.PicSay.Filters.CropParams;
import com.ixrerel.PicSay.FloatRect;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.widget.AboutPanel;
import com.ixrerel.widget.ImageRenderer;
import com.ixrerel.widget.PanZoomListener;

public abstract class CropView2 extends ImageRenderer<CropView2.CropState> implements PanZoomListener.ZoomListener {
	
	/**
	 * Render state with two extra slots: slot 4 holds the crop rectangle and slot 5 the overlay
	 * scale, which is why slotCount adds 2 to the parent's count.
	 */
	public static class CropState extends ImageRenderer.RenderState {
		public CropState() {
			states[4] = new CGRect();
			states[5] = new FloatAnimation.FloatValue();
		}
		
		@Override
		public int slotCount() {
			return super.slotCount() + 2;
		}
		
		public CGRect getCropRect() {
			return (CGRect)valueAt(4);
		}
		
		@Override
		public void copyFrom(Object r) {
			CropState src = (CropState)r;
			super.copyFrom(src);
			angle = src.angle;
			scale2 = src.scale2;
			rect.copyFrom(src.rect);
			aspectMode = src.aspectMode;
			aspectRatio = src.aspectRatio;
			hasMatrix = src.hasMatrix;
		}
		
		final CGRect rect = new CGRect();
		float angle;
		/**
		 * Divisor that turns filter crop coordinates into content coordinates; it is taken from
		 * CropParams.scale.
		 */
		float scale2;
		int aspectMode;
		/**
		 * Number of grid divisions per side that draw() uses; only setAspectMode sets it.
		 */
		int aspectRatio;
		/**
		 * syncAngle sets this after it stores a zoom matrix; from then on it reuses the saved
		 * screenRect instead of measuring it again.
		 */
		boolean hasMatrix;
	};

	/**
	 * getFilter casts this object's owner to CropParams, so it must be set before update or
	 * syncAngle runs.
	 */
	HistoryDocument editor;
	LayoutItem config;
	/**
	 * Hides the corner brackets in draw(); in update's mode 1 it also forces a zoom to the crop
	 * area.
	 */
	boolean noShadow;
	
	public CropView2(ProgressActivity context, CropState state) {
		super(context, state);
	}

	CropParams getFilter() {
		return (CropParams) editor.getOwner();
	}
	
	// Pending view adjustment applied by the next update(); 0 means none.
	public int updateMode;
	
	/**
	 * Negative speeds are codes: -3 picks a default duration, -2 jumps to the new value, and -1
	 * sets the target but leaves any running animation alone. The value set here drives grid line
	 * opacity in draw().
	 */
	public void animateAngle(float angle, float speed) {
		CropState state = current();
		// By default a fade to 0 takes 3 and any other target takes 0.25.
		if (speed == -3)
			speed = angle == 0 ? 3 : 0.25f;
		
		FloatAnimation.FloatValue currentAngle = (FloatAnimation.FloatValue)state.valueAt(1);
		float oldAngle = currentAngle.value;
		
		if (angle != oldAngle) {
			if (speed == -2)
				speed = 0;
		} else {
			Animation2 a = state.getAnimation(1);
			if (a == null)
				return;
			
			// With -1 and an unchanged target, an animation still waiting on its delay is replaced
			// by a new one of the same duration; in any other case nothing happens.
			if (speed == -1) {
				if (a.getDelay() == 0)
					return;
				speed = a.getDuration();
			} else if (speed == -2 || speed == a.getDuration())
				return;
		}
		
		state = advance();
		
		((FloatAnimation.FloatValue)state.valueAt(1)).value = angle;
		if (speed != -1) {
			if (speed <= 0)
				state.cancelAnimation(1);
			else {
				Animation2 a = new FloatAnimation(angle);
				a.setDuration(speed);
				// Only a fade-in that starts from 0 gets a 0.2 start delay.
				if (oldAngle == 0)
					a.setDelay(oldAngle == 0 ? 0.2f : 1);
				state.setAnimation(a, 1);
			}
		}
		
		endUpdate();
	}
	
	/**
	 * update() consumes this mode and resets it to 0 once it has applied it.
	 */
	public void setUpdateMode(int mode) {
		if (updateMode == mode)
			return;
		updateMode = mode;
	}
	
	/**
	 * Mode 2 gives a 3-division grid at opacity 0.5 and mode 1 an 8-division grid at 0.38. Any
	 * other mode fades the grid to 0 and keeps the old division count. The opacity change runs
	 * through animateAngle inside this method's own advance/endUpdate pair.
	 */
	public void setAspectMode(int mode, float speed) {
		CropState state = current();
		
		if (mode == state.aspectMode)
			return;
		
		state = advance();
		state.aspectMode = mode;
		
		float angle = 0;
		if (mode == 2) {
			state.aspectRatio = 3;
			angle = 0.5f;
		} else if (mode == 1) {
			state.aspectRatio = 8;
			angle = 0.38f;
		}
		animateAngle(angle, speed);
		endUpdate();
	}

	
	public void setEditor(HistoryDocument editor) {
		this.editor = editor;
	}
	
	public void setConfig(LayoutItem item) {
		config = item;
		
		zoomController.setContentSize(item.width, item.height);
		// Bit 0x400000 enables update(); until this method runs, update() returns at once.
		flags |= 0x400000;
		flags |= 0x800000;
		
		updateTransform();
		zoomController.zoomToFit(false);
		
		zoomController.setZoomListener(this);
	}

	public void createCorners() {
		// For example, a scale of 2 gives cornerSize 24 and cornerOffset 24 + 12 + 24 = 60.
		cornerSize = Math.round(Scale.scale * 12);
		cornerOffset = cornerSize + (cornerSize >> 1) + cornerSize;
		
		Canvas canvas = new Canvas();
		Paint paint = new Paint();
		
		int offset = cornerSize;
		
		Shader grad = new LinearGradient(0, 0, cornerOffset, cornerOffset, 0xFFFFFFFF, 0xFF808080, Shader.TileMode.CLAMP);
		
		Bitmap cornerTopLeft = Bitmap.createBitmap(cornerOffset, cornerOffset, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(cornerTopLeft);
		paint.setShader(null);
		paint.setColor(0xFF000000);
		// Each bitmap is an L with arms cornerSize thick and cornerOffset long. It is first filled
		// black, then the same shape inset by one pixel is filled with a white-to-gray diagonal
		// gradient, which leaves a one-pixel black outline.
		canvas.drawRect(0, 0, cornerOffset, offset, paint);
		canvas.drawRect(0, offset, offset, cornerOffset, paint);
		
		paint.setColor(0xFFFFFFFF);
		paint.setShader(grad);
		canvas.drawRect(1, 1, cornerOffset - 1, offset - 1, paint);
		canvas.drawRect(1, offset - 1, offset - 1, cornerOffset - 1, paint);
		this.cornerTopLeft = cornerTopLeft;
		
		// The remaining three bitmaps repeat the shape, mirrored so that the bend sits in that
		// bitmap's own corner.
		Bitmap cornerTopRight = Bitmap.createBitmap(cornerOffset, cornerOffset, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(cornerTopRight);
		paint.setShader(null);
		paint.setColor(0xFF000000);
		canvas.drawRect(0, 0, cornerOffset, offset, paint);
		canvas.drawRect(cornerOffset - offset, offset, cornerOffset, cornerOffset, paint);
		
		paint.setColor(0xFFFFFFFF);
		paint.setShader(grad);
		canvas.drawRect(1, 1, cornerOffset - 1, offset - 1, paint);
		canvas.drawRect(cornerOffset - offset + 1, offset - 1, cornerOffset - 1, cornerOffset - 1, paint);
		this.cornerTopRight = cornerTopRight;
		
		Bitmap cornerBottomLeft = Bitmap.createBitmap(cornerOffset, cornerOffset, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(cornerBottomLeft);
		paint.setShader(null);
		paint.setColor(0xFF000000);
		canvas.drawRect(0, cornerOffset - offset, cornerOffset, cornerOffset, paint);
		canvas.drawRect(0, 0, offset, cornerOffset - offset, paint);
		
		paint.setColor(0xFFFFFFFF);
		paint.setShader(grad);
		canvas.drawRect(1, cornerOffset - offset + 1, cornerOffset - 1, cornerOffset - 1, paint);
		canvas.drawRect(1, 1, offset - 1, cornerOffset - offset + 1, paint);
		this.cornerBottomLeft = cornerBottomLeft;
		
		Bitmap cornerBottomRight = Bitmap.createBitmap(cornerOffset, cornerOffset, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(cornerBottomRight);
		paint.setShader(null);
		paint.setColor(0xFF000000);
		canvas.drawRect(0, cornerOffset - offset, cornerOffset, cornerOffset, paint);
		canvas.drawRect(cornerOffset - offset, 0, cornerOffset, cornerOffset - offset, paint);
		
		paint.setColor(0xFFFFFFFF);
		paint.setShader(grad);
		canvas.drawRect(1, cornerOffset - offset + 1, cornerOffset - 1, cornerOffset - 1, paint);
		canvas.drawRect(cornerOffset - offset + 1, 1, cornerOffset - 1, cornerOffset - offset + 1, paint);
		this.cornerBottomRight = cornerBottomRight;
	}
	
	Bitmap cornerTopLeft, cornerTopRight, cornerBottomLeft, cornerBottomRight;
	int cornerSize;
	int cornerOffset;
	
	public void draw(AboutPanel.DrawContext frame) {
		Canvas canvas = frame.canvas;
		CropState state = (CropState) frame.panel;
		
		Paint paint = frame.paint;
		Matrix m = frame.matrix;
		
		paint.setXfermode(null);
		
		CGRect rect = (CGRect) state.copyAt(4);
		float scale2 = state.scale2;
		
		float[] points = frame.matrixValues;
		// Slot 4 holds x, y, width and height in filter units. Dividing by scale2 gives content
		// coordinates, which the view matrix then maps to screen.
		points[0] = rect.x / scale2;
		points[1] = rect.y / scale2;
		points[2] = (rect.x + rect.width) / scale2;
		points[3] = rect.y / scale2;
		points[4] = (rect.x + rect.width) / scale2;
		points[5] = (rect.y + rect.height) / scale2;
		points[6] = rect.x / scale2;
		points[7] = (rect.y + rect.height) / scale2;
		
		m.mapPoints(points, 0, points, 0, 4);
		
		// Only the mapped top-left and bottom-right points are used, so on screen the overlay is
		// an axis-aligned rectangle.
		int left = Math.round(points[0]);
		int top = Math.round(points[1]);
		int right = Math.round(points[2]);
		int bottom = Math.round(points[5]);
		
		// At opacity 0.38 the grid alpha is 97.
		int dimAlpha = Math.round(255 * ((FloatAnimation.FloatValue)state.copyAt(1)).value);
		if (dimAlpha > 0) {
			paint.setColor(0xFFFFFF | (dimAlpha << 24));
			
			int aspectRatio = state.aspectRatio;
			
			float pos, delta;
			
			pos = (float)top;
			// delta uses integer division. A 300-pixel height with aspectRatio 3 puts lines at
			// top+100 and top+200, and aspectRatio 8 gives seven lines each way.
			delta = (bottom - top) / aspectRatio;
			for (int i = 1; i < aspectRatio; ++i) {
				pos += delta;
				canvas.drawRect(left, pos, right, pos + 1, paint);
			}
			pos = (float)left;
			delta = (right - left) / aspectRatio;
			for (int i = 1; i < aspectRatio; ++i) {
				pos += delta;
				canvas.drawRect(pos, top, pos + 1, bottom, paint);
			}
		}
		
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		
		// DIFFERENCE clipping means the fill and border below paint only outside the crop
		// rectangle.
		canvas.clipRect(left, top, right, bottom, Region.Op.DIFFERENCE);
		
		FloatAnimation.FloatValue s = (FloatAnimation.FloatValue)state.copyAt(5);
		float scale = s.value;
		
		int color = 0;
		
		float alpha1, alpha2;
		// When the target scale is 1, the surround's alpha rises from 0x99 at scale 0.6 to opaque
		// at 1, while the border and corners fade out. For example, scale 0.8 gives weight 128 and
		// alpha (153*128 + 255*128) >> 8 = 204.
		if (((FloatAnimation.FloatValue)state.valueAt(5)).value == 1) {
			int from = (Math.round(255 * 0.6f) << 24) | 0x444444;
			
			float scaleMin = 0.6f;
			alpha1 = 1 - (scale - scaleMin) / (1 - scaleMin);
			alpha2 = alpha1;
			
			int weight = Math.round(256 * alpha1);
			int inverse = 256 - weight;
			
			// Blend the translucent gray towards opaque gray, two channels per step
			color = ((((from & 0xFF00FF) * weight + 0x440044 * inverse) & ~0xFF00FF) >> 8)
					| ((((from >> 8) & 0xFF00FF) * weight + 0xFF0044 * inverse) & ~0xFF00FF);
		} else {
			// For any other target, the surround's alpha is 255 times the scale. Up to 0.6 the
			// border and corners fade in together; above that the border stays opaque while the
			// corners fade out, reaching 0 at 0.9.
			alpha1 = 1;
			
			float scaleMin = 0.6f;
			if (scale <= scaleMin) {
				alpha1 = scale / scaleMin;
				alpha2 = alpha1;
			} else {
				alpha2 = 1 - (scale - scaleMin) / (0.9f - scaleMin);
			}
			color = (0x44 << 16) | (0x44 << 8) | (0x44);
			color |= Math.round(255 * scale) << 24;
		}
		if (scale > 0)
			canvas.drawColor(color);
		
		paint.setColor(0xFFFFFF | (int)(Math.round(255 * alpha1) << 24));
		
		// A rectangle magnet pixels larger than the crop area, drawn under the clip, leaves a
		// border of that thickness just outside it.
		int magnet = Math.round(Scale.scale);
		canvas.drawRect(left - magnet, top - magnet, right + magnet, bottom + magnet, paint);
		
		canvas.restore();
		
		if (noShadow == false) {
			// The corner bitmaps are built on the first draw.
			if (cornerTopLeft == null) {
				createCorners();
			}
			
			paint.setAlpha(Math.round(255 * alpha2));
			
			// Each bracket starts cornerSize outside the crop edges, so its inner edges line up
			// with the rectangle.
			int xcl = left - cornerSize;
			int xcr = right + cornerSize - cornerOffset;
			int ycl = top - cornerSize;
			int ycr = bottom + cornerSize - cornerOffset;
			
			canvas.drawBitmap(cornerTopLeft, xcl, ycl, paint);
			canvas.drawBitmap(cornerTopRight, xcr, ycl, paint);
			canvas.drawBitmap(cornerBottomLeft, xcl, ycr, paint);
			canvas.drawBitmap(cornerBottomRight, xcr, ycr, paint);
		}
	}
	
	boolean dirty;
	
	public void update(boolean animated) {
		if ((flags & 0x400000) == 0)
			return;
		
		CropState state = advance();
		
		CropParams f = getFilter();
		FloatRect rect = f.rect;
		boolean update = false;
		// When animated, a changed rectangle moves over 0.3, otherwise it snaps; either way it
		// requests mode 1 unless another mode is already pending.
		if (setCropRect(rect, animated ? -3 : 0))
			if (updateMode == 0)
				updateMode = 1;
			
		state.angle = f.angle;
		
		if (f.scale != state.scale2) {
			state.scale2 = f.scale;
			if (updateMode == 0)
				updateMode = 1;
		}
		
		int uMode = updateMode;
		
		if (uMode != 0) {
			updateMode = 0;
			PanZoomListener z = zoomController;
			
			// Mode 3 leaves the view alone. Mode 1 zooms to the crop area when it no longer fits
			// or noShadow is set; otherwise mode 1, like mode 2, only pans.
			if (uMode == 3) {
				update = false;
			} else {
				CGRect cropRect = z.toViewRect(rect.left / state.scale2, rect.top / state.scale2, rect.right / state.scale2, rect.bottom / state.scale2);
				CGRect viewRect = z.getViewRect();
				if (uMode == 1 && (cropRect.width > viewRect.width || cropRect.height > viewRect.height || noShadow)) {
					z.zoomToArea(rect.left / state.scale2, rect.top / state.scale2, rect.right / state.scale2, rect.bottom / state.scale2, animated);
					update = true;
				}
				if (!update) {
					// Pan so that the crop rectangle stays within the visible area
					float left = cropRect.x;
					float right = left + cropRect.width;
					float top = cropRect.y;
					float bottom = top + cropRect.height;
					
					float vleft = viewRect.x;
					float vright = vleft + viewRect.width;
					float vtop = viewRect.y;
					float vbottom = vtop + viewRect.height;
					
					float dx = 0, dy = 0;
					
					// An edge may pass the view edge by half an inset before the view pans, and
					// the pan then brings it exactly to the view edge. For example, with vleft 0
					// and a top inset of 40, a left edge at -30 gives dx 30.
					Insets pageContentInsets = getPageInsets();
					if (left < (vleft - pageContentInsets.top / 2)) {
						dx = vleft - left;
					} else if (right > (vright + pageContentInsets.bottom / 2)) {
						dx = vright - right;
					}
					
					if (top < (vtop - pageContentInsets.left / 2)) {
						dy = vtop - top;
					} else if (bottom > (vbottom + pageContentInsets.right / 2)) {
						dy = vbottom - bottom;
					}
					
					if (dx != 0 || dy != 0) {
						// The pan is applied as a translation on a copy of the zoom matrix, held
						// in the shared Graphics.tempTransform.
						AffineMatrix m = Graphics.tempTransform;
						m.copyFrom(z.getMatrix());
						m.tx += dx;
						m.ty += dy;
						z.applyMatrix(m, animated);
						update = true;
					}
				}
			}
		}
			
		// invalidateOrReset runs only when the view was neither zoomed nor panned.
		if (!update)
			invalidateOrReset();
		
		endUpdate();
	}
	
	public void refresh() {
		update(false);
	}
	
	public float getScale() {
		// Reads the displayed scale through copyAt, as draw() does, not the target last set by
		// animateScale.
		return ((FloatAnimation.FloatValue)current().copyAt(5)).value;
	}
	
	/**
	 * Uses the same speed codes as animateAngle, except that -3 means 0.3. With an unchanged
	 * target and a running animation, -1, -2 or an equal duration leave the animation untouched.
	 */
	public void animateScale(float v, float speed) {
		CropState state = current();
		
		if (speed == -3) {
			speed = 0.3f;
		}
		
		if (v == ((FloatAnimation.FloatValue)state.valueAt(5)).value) {
			Animation2 a = state.getAnimation(5);
			if (a == null)
				return;
			
			if (speed == -1 || speed == -2 || speed == a.getDuration())
				return;
		} else if (speed == -2)
			speed = 0;
		
		state = advance();
		((FloatAnimation.FloatValue)state.valueAt(5)).value = v;
		if (speed != -1) {
			if (speed <= 0)
				state.cancelAnimation(5);
			else {
				Animation2 a = new FloatAnimation(v);
				a.setDuration(speed);
				
				// While the view is active, the animation's completion sets dirty and commits one
				// more state.
				if (isActive()) {
					a.setCompletion(new Runnable() {
						@Override
						public void run() {
							dirty = true;
							advance();
							endUpdate();
						}
					});
				}
				state.setAnimation(a, 5);
			}
		}
		
		endUpdate();
	}
	
	public void syncAngle() {
		CropParams f = getFilter();
		
		float angle = f.angle;
		CropState state1 = current();
		
		// Runs only when the filter angle differs from the state's.
		if (state1.angle == angle)
			return;
		
		state1 = advance();
		state1.angle = f.angle;

		// Only the first call in a state chain measures the crop rectangle in view coordinates;
		// later calls reuse screenRect, because hasMatrix is copied between states.
		if (!state1.hasMatrix) {
			CGRect stateRect = state1.getCropRect();
			screenRect.copyFrom(zoomController.toViewRect(stateRect.x, stateRect.y, stateRect.width, stateRect.height));
		}
		
		// A rectangle of at least 60 by 60 view units switches to the 8-division grid at default
		// speed.
		if (screenRect.width >= 60 && screenRect.height >= 60) {
			setAspectMode(1, -3);
		}
		
		FloatRect filterRect = f.rect;
		setCropRect(filterRect, -1);
		
		// The zoom is set so the filter rectangle lands on screenRect. For example, screen x 100
		// and width 400 with filter left 50 and width 800 give ratio 0.5 and offset 75, which maps
		// 50 to 100.
		float sRatio = screenRect.width / filterRect.right;
		CropView2.this.zoomController.setScaleOffset(sRatio, screenRect.x - filterRect.left * sRatio, screenRect.y - filterRect.top * sRatio);
		
		state1.setMatrix(zoomController.getMatrix());
		state1.hasMatrix = true;
		
		endUpdate();
	}
	
	/**
	 * Holds the crop rectangle's view position from the first syncAngle call, shared by all later
	 * calls.
	 */
	final CGRect screenRect = new CGRect();
	
	/**
	 * Copies r into slot 4, taking r.right and r.bottom as width and height. Returns true only
	 * when the rectangle changed.
	 */
	public boolean setCropRect(FloatRect r, float speed) {
		CropState state = current();
		
		boolean update = false;
		
		if (speed == -3)
			speed = 0.3f;
		
		CGRect cgRect = (CGRect) state.valueAt(4);
		// An unchanged rectangle gets through only with speed 0 while an animation is running; the
		// animation is then cancelled so the rectangle snaps, and the result is false.
		if (cgRect.x == r.left && cgRect.y == r.top && cgRect.width == r.right && cgRect.height == r.bottom) {
			if (state.getAnimation(4) == null || speed != 0)
				return false;
		} else if (speed == -2) {
			update = true;
			speed = 0;
		} else
			update = true;
		
		state = advance();
		CGRect target = (CGRect) state.valueAt(4);
		target.x = r.left;
		target.y = r.top;
		target.width = r.right;
		target.height = r.bottom;
		if (speed != -1) {
			// With -4 the move finishes 0.25 after the running animation's start. For duration 0.3
			// at progress 0.5 the new animation lasts 0.25 - 0.15 = 0.1; once 0.25 has passed, the
			// rectangle snaps.
			if (speed == -4) {
				speed = 0.25f;
				Animation2 current = state.getAnimation(4);
				if (current != null) {
					float duration = current.getDuration();
					speed = 0.25f - current.progress * duration;
				}
			}
			if (speed <= 0)
				state.cancelAnimation(4);
			else {
				Animation2 anim = new RectAnimation();
				anim.setDuration(speed);
				state.setAnimation(anim, 4);
			}
		}
		
		endUpdate();
		
		return update;
	}

}
