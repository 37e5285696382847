/*
 * Draws one drawable as a clickable view that can rotate it and can swap between two drawables by
 * shrinking, switching and growing back. The constructor takes the drawable from the background,
 * and onSizeChanged positions it. setTargetRotation and animateToLayer only set targets. onDraw
 * does all the stepping: it moves rotation and scale by the elapsed frame time and calls
 * invalidate until both reach their targets. animStart is a timing code shared by these methods,
 * and layers holds the two swappable drawables once setAlternate has been called.
 */
package com.ixrerel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class BarButton extends View {
	
	/**
	 * Timing code: -1 means no frame time has been taken yet. A value below -1 is the negated time
	 * at which a delayed animation may start. Zero or more is the time of the previous animated
	 * frame.
	 */
	long animStart = -1;
	float rotation;
	float targetRotation;
	float scale = 1;
	float targetScale = 1;
	/**
	 * Index into layers to switch to once the shrink finishes, or -1 when no swap is queued.
	 */
	int pendingLayer = -1;
	Drawable drawable;
	/**
	 * Created by setAlternate with two slots: slot 0 gets the drawable shown at the first call,
	 * and slot 1 gets the alternate.
	 */
	Drawable[] layers;
	
	public BarButton(Context context) {
		this(context, null);
	}
	
	public BarButton(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// The background is taken over and removed, so it is drawn only through onDraw with the
		// rotation and scale applied; setting the callback lets the drawable's own invalidations
		// redraw this view.
		Drawable drawable = getBackground();
		if (drawable != null) {
			this.drawable = drawable;
			setBackgroundDrawable(null);
			this.drawable.setCallback(this);
		}
		setFocusable(true);
		setClickable(true);
		setLongClickable(false);
	}
	
	/**
	 * Without animation, both the current and the target rotation jump at once; with it, onDraw
	 * steps the rotation toward the target.
	 */
	public void setTargetRotation(float rotation, boolean animate) {
		targetRotation = rotation;
		if (!animate)
			this.rotation = rotation;
		invalidate();
	}
	
	public void setAlternate(int index, Drawable drawable) {
		if (layers == null) {
			// Slot 0 is filled only on the first call, while each call writes slot 1.
			layers = new Drawable[2];
			layers[0] = this.drawable;
		}
		layers[1] = drawable;
	}
	
	public void animateToLayer(int index, boolean animate, long delay) {
		// Does nothing if setAlternate has not been called yet, or if the index is past the slots.
		if (layers == null || index >= layers.length)
			return;
		Drawable drawable = layers[index];
		if (this.drawable != drawable) {
			if (animate) {
				// Animated swaps are deferred: scale shrinks toward 0.1, and onDraw installs the
				// queued drawable when it gets there.
				pendingLayer = index;
				targetScale = 0.1f;
			} else {
				// An immediate swap carries over bounds, state and callback, so the new drawable
				// sits and looks where the old one did.
				drawable.setBounds(this.drawable.copyBounds());
				drawable.setState(this.drawable.getState());
				drawable.setCallback(this);
				this.drawable = drawable;
			}
			invalidate();
		} else if (pendingLayer >= 0) {
			// Asking for the drawable already shown cancels a queued swap and lets the scale grow
			// back to 1.
			pendingLayer = -1;
			targetScale = 1f;
		}
		if (!animate) {
			targetScale = scale = 1;
			pendingLayer = -1;
		} else {
			// A delay of -1 stores -1, so the next frame starts timing at once. Any other delay
			// stores the negated start time: now 5000 with delay 250 gives -5250, and onDraw waits
			// for that.
			animStart = delay != -1 ? -(AnimationUtils.currentAnimationTimeMillis() + delay) : delay;
		}
	}
	
	protected void drawContent(Canvas canvas) {
		drawable.draw(canvas);
	}
	
	public void setDrawable(Drawable drawable) {
		if (drawable != null) {
			this.drawable = drawable;
			setBackgroundDrawable(null);
			this.drawable.setCallback(this);
			this.drawable.setState(getDrawableState());
			// Re-running the bounds calculation with the current size fits the new drawable's
			// intrinsic size.
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
			invalidate();
			// Keeps slot 0 in step, so a later animateToLayer(0, ...) returns to this drawable.
			if (layers != null)
				layers[0] = drawable;
		}
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		Drawable drawable;
		if ((drawable = this.drawable) == null)
			return;
		if (drawable.isStateful()) {
			drawable.setState(getDrawableState());
			invalidate();
		}
	}
	
	@Override
	protected int getSuggestedMinimumHeight() {
		// Raises the inherited minimum to the drawable's minimum, if there is a drawable; the
		// width method below does the same.
		int height = super.getSuggestedMinimumHeight();
		Drawable drawable;
		if ((drawable = this.drawable) != null) {
			int minHeight = drawable.getMinimumHeight();
			if (height < minHeight)
				height = minHeight;
		}
		return height;
	}
	
	@Override
	protected int getSuggestedMinimumWidth() {
		int width = super.getSuggestedMinimumWidth();
		Drawable drawable;
		if ((drawable = this.drawable) != null) {
			int minWidth = drawable.getMinimumWidth();
			if (width < minWidth)
				width = minWidth;
		}
		return width;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable;
		if ((drawable = this.drawable) == null)
			return;
		float rotation = this.rotation;
		float scale = this.scale;
		// Rotation and scale pivot on the centre of the drawable's bounds.
		if (rotation != 0 || scale != 1) {
			Rect rect = drawable.getBounds();
			float x = (rect.left + rect.right) * 0.5f;
			float y = (rect.top + rect.bottom) * 0.5f;
			canvas.rotate(rotation, x, y);
			canvas.scale(scale, scale, x, y);
		}
		drawContent(canvas);
		float rotationStep = targetRotation - rotation;
		float scaleStep = targetScale - scale;
		if (rotationStep != 0 || scaleStep != 0) {
			long animStart1 = this.animStart;
			long timeMillis = AnimationUtils.currentAnimationTimeMillis();
			// Delayed start: with more than 10 ms left, a redraw is scheduled at the deadline;
			// otherwise the start time is recorded and stepping begins on the next frame.
			if (animStart1 < -1) {
				long remaining = -animStart1 - timeMillis;
				if (remaining > 10) {
					postInvalidateDelayed(remaining);
				} else {
					this.animStart = timeMillis;
					invalidate();
				}
			} else {
				float delta;
				// While animStart is -1, no step is taken; this frame only records the time below,
				// so the first step measures from here.
				if (animStart1 >= 0) {
					// Rotation moves 0.5 degrees per elapsed millisecond, so 20 ms between frames
					// turns 10 degrees; it must finish before scale is touched.
					delta = (timeMillis - animStart1) * 0.5f;
					if (rotationStep < 0) {
						rotation -= delta;
						if (rotation <= targetRotation) {
							rotation = targetRotation;
							// Storing -1 in animStart means any remaining scale step starts with a
							// fresh timing frame.
							timeMillis = -1;
						}
					} else if (rotationStep > 0) {
						rotation += delta;
						if (rotation >= targetRotation) {
							rotation = targetRotation;
							timeMillis = -1;
						}
					} else {
						// Scale moves 0.0075 per millisecond, so shrinking from 1 to 0.1 takes 0.9
						// / 0.0075 = 120 ms.
						delta = (timeMillis - animStart1) * 0.0075f;
						if (scaleStep < 0) {
							scale -= delta;
							if (scale <= targetScale) {
								scale = targetScale;
								// Reaching the shrink target turns it back toward 1. Timing is not
								// reset, so growing starts on the next frame.
								targetScale = 1;
								if (pendingLayer >= 0) {
									// The queued drawable takes over the old one's bounds, state
									// and callback while the icon is at its smallest.
									Drawable newDrawable = layers[pendingLayer];
									if (this.drawable != newDrawable) {
										newDrawable.setBounds(this.drawable.copyBounds());
										newDrawable.setState(this.drawable.getState());
										newDrawable.setCallback(this);
										this.drawable = newDrawable;
									}
									pendingLayer = -1;
								}
							}
						} else if (scaleStep > 0) {
							scale += delta;
							if (scale >= targetScale) {
								scale = targetScale;
								timeMillis = -1;
							}
						}
					}
				}
				// The redraw repeats until both steps are zero, and the stepped values are kept
				// for the next frame.
				this.animStart = timeMillis;
				invalidate();
				this.rotation = rotation;
				this.scale = scale;
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specMode = MeasureSpec.getMode(widthMeasureSpec);
		int specMode2 = MeasureSpec.getMode(heightMeasureSpec);
		int specSize = MeasureSpec.getSize(widthMeasureSpec);
		int specSize2 = MeasureSpec.getSize(heightMeasureSpec);
		int minWidth = getSuggestedMinimumWidth();
		// Width is the drawable-based minimum whatever the spec says. Height is at least the spec
		// size and, under AT_MOST, is capped by it: AT_MOST 48 with a 60-pixel minimum measures
		// 48.
		int minHeight = Math.max(specSize2, getSuggestedMinimumHeight());
		if (specMode2 == MeasureSpec.AT_MOST) {
			minHeight = Math.min(specSize2, minHeight);
		}
		setMeasuredDimension(minWidth, minHeight);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Drawable drawable;
		if ((drawable = this.drawable) == null)
			return;
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Horizontal placement comes from the LinearLayout gravity when present, otherwise centre.
		// Only exact LEFT or RIGHT values pick an edge; any other value centres.
		int padding = lp instanceof LinearLayout.LayoutParams ? ((LinearLayout.LayoutParams)lp).gravity : Gravity.CENTER;
		Rect bounds = new Rect();
		bounds.right = drawable.getIntrinsicWidth();
		if (padding == Gravity.LEFT) {
			bounds.left = getPaddingLeft();
		} else if (padding == Gravity.RIGHT) {
			bounds.left = w - bounds.right - getPaddingRight();
		} else {
			bounds.left = getPaddingLeft();
			// Centres within the padded width: w 100, padding 10 on each side and a 40-pixel
			// drawable give left 10 + (100 - 10 - 10 - 40) / 2 = 30 and right 70.
			bounds.left += (w - bounds.left - getPaddingRight() - bounds.right) / 2;
		}
		bounds.right += bounds.left;
		bounds.bottom = drawable.getIntrinsicHeight();
		// Vertical centring uses the full height and ignores top and bottom padding.
		bounds.top = (h - bounds.bottom) / 2;
		bounds.bottom += bounds.top;
		drawable.setBounds(bounds);
	}
}
