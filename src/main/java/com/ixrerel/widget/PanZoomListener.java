/*
 * Turns touch events on one view into panning, pinch zooming, taps, double taps and long presses
 * over content that is drawn through a scale-and-translate matrix mapping content points to view
 * points. onTouch tracks at most two pointers in view units (raw pixels divided by Scale.scale).
 * One pointer pans, and two pointers either pan together or pinch; each change rewrites matrix, is
 * kept inside pan bounds derived from contentSize, viewRect and the scale, and is reported to the
 * ZoomListener. A touch is first offered to a TouchHandler, chosen by hit testing or by
 * onTouchStart, and falls through to panning only when no handler consumes it. The flags int holds
 * gesture, cache and mode state shared by every method; the cached inverse matrix and pan bounds
 * are marked stale whenever the matrix, scale or rects change, and are rebuilt on demand.
 */
package com.ixrerel.widget;

import IxraRio.AffineMatrix;
import IxraRio.CGPoint;
import IxraRio.CGRect;
import IxraRio.CGSize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.ixrerel.PicSayUI.ZoomPanel;

import app.core.ReflectBase;
import app.view.AbsoluteLayout;
import app.view.AppSession;
import app.view.Graphics;
import app.view.PlatformCompat;
import app.view.Scale;
import app.view.ViewController;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Extends ReflectBase so that checkTap can be posted with a delay through a reflected Method, and
 * cancelled again with removeCallbacks(this).
 */
public class PanZoomListener extends ReflectBase implements OnTouchListener {
	private View view;
	/**
	 * Squared touch slop in view units, set in setView; comparing squared distances avoids a
	 * square root on every move.
	 */
	public float touchSlopSq;
	private static final int doubleTapTimeout = ViewConfiguration
			.getDoubleTapTimeout();
	private static final int longPressTimeout = ViewConfiguration
			.getLongPressTimeout();
	/**
	 * Squared double-tap slop in view units. ACTION_DOWN uses it to decide whether a new press is
	 * close enough to the previous tap to continue a tap series.
	 */
	float doubleTapSlopSq;
	/**
	 * Falls back to viewRect when empty, and the reverse is true in setContentRect.
	 */
	final CGRect contentRect = new CGRect();
	/**
	 * Drives minZoom, fitScale, the pan bounds and the centring done in zoomTo and
	 * clampToZoomRange.
	 */
	final CGRect viewRect = new CGRect();
	/**
	 * Scale that fits the whole content inside viewRect. For example, content 2000x1000 in a
	 * 500x500 view gives min(0.25, 0.5) = 0.25; fitScaleClamped is the same value but never above
	 * 1.
	 */
	public float fitScale;
	public float fitScaleClamped;
	/**
	 * Derived in updateMinZoom; pinches and zoomTo clamp the scale to the range minZoom..maxZoom.
	 */
	public float minZoom;
	public float maxZoom = 32;
	/**
	 * The minX..maxY range limits the matrix translation for the scale last passed to
	 * updateBounds.
	 */
	float minX;
	float maxX;
	float minY;
	float maxY;
	final CGSize contentSize = new CGSize();
	/**
	 * The current content-to-view transform; only m00 is read as the scale, so the code assumes
	 * that scale is uniform.
	 */
	final AffineMatrix matrix = new AffineMatrix();
	/**
	 * Snapshot taken when a gesture starts or re-anchors; the gesture transform is combined with
	 * it on each move.
	 */
	final AffineMatrix startMatrix = new AffineMatrix();
	/**
	 * The matrix before the latest change, passed to the listener next to the new one.
	 */
	final AffineMatrix previousMatrix = new AffineMatrix();
	/**
	 * Scratch matrix shared by zoomTo, setZoomAndPan, panBy, setScaleOffset and endZoomGesture;
	 * its contents are only valid until the next of those calls.
	 */
	final AffineMatrix tempMatrix = new AffineMatrix();
	final AffineMatrix inverseMatrix = new AffineMatrix();
	/**
	 * Position of the first pointer at the previous move, in view units.
	 */
	final CGPoint previousTouchPoint = new CGPoint();
	final CGPoint touchPoint = new CGPoint();
	/**
	 * Event time of the last ACTION_UP; a new press counts as the next tap only within
	 * doubleTapTimeout of it.
	 */
	long lastTapUpTime;
	/**
	 * Exposed through getZoomSpeed. animateMatrix and endZoomGesture swap it only while their
	 * listener call runs, then restore it.
	 */
	float zoomSpeed = 0.25f;
	/**
	 * Points at the event being handled while onTouch or a delayed tap dispatch runs, and is null
	 * otherwise, so handlers must read it only inside callbacks.
	 */
	MotionEvent lastEvent;
	public ZoomListener zoomListener;

	/**
	 * onZoomStarted precedes a run of matrix changes. onZoomEnded follows a non-animated change,
	 * the end of a gesture that needed no settling, or finishZoom after an animation.
	 */
	public static interface ZoomListener {
		void onMatrixChanged(PanZoomListener controller, AffineMatrix matrix,
				AffineMatrix previousMatrix, boolean animated);

		void onZoomStarted(PanZoomListener controller, boolean animated);

		void onZoomEnded(PanZoomListener controller, boolean animated);
	}

	// cos(22.5 deg) and cos(67.5 deg): thresholds for locking the first drag
	// to an axis
	private static final double DIRECTION_THRESHOLD_X = 0.923879532511287d;
	private static final double DIRECTION_THRESHOLD_Y = 0.38268343236509d;

	// 1 holds the y offset, -1 the x offset, until the drag leaves that axis
	// by 12 points
	int panDirection = 0;

	/**
	 * 1 when the multi-touch pan preference is on, else 0; it is read again every time setView
	 * attaches a view.
	 */
	int multiTouchPanMode;

	public View getView() {
		return view;
	}

	/**
	 * Releases the copied pending event and cancels every posted checkTap callback, so a tap that
	 * turned into a drag fires neither single tap nor long press.
	 */
	private void recycleTapEvent() {
		if (pendingTapEvent != null) {
			pendingTapEvent.recycle();
			pendingTapEvent = null;
			ReflectBase.removeCallbacks(this);
		}
	}

	/**
	 * Converts a view-space length into content units using the x scale; at scale 2, a value of 10
	 * becomes 5.
	 */
	public float unscaleValue(float v) {
		return v / getMatrix().m00;
	}

	/**
	 * The result is the shared Graphics.bounds, which the next call overwrites, so callers must
	 * copy it to keep it.
	 */
	public CGRect toContentRect(float sx, float sy, float dx, float dy) {
		final CGRect rect = Graphics.bounds;
		return CGRect.applyTransform(rect, sx, sy, dx, dy, getInverseMatrix());
	}

	public MotionEvent getCurrentEvent() {
		return lastEvent;
	}

	/**
	 * The matrix resets to identity only when the size really changes. No listener is told, so the
	 * caller must redraw.
	 */
	public void setContentSize(float width, float height) {
		final float oldWidth = contentSize.width;
		final float oldHeight = contentSize.height;
		if (width != oldWidth || height != oldHeight) {
			contentSize.width = width;
			contentSize.height = height;
			matrix.copyFrom(AffineMatrix.IDENTITY);
			flags &= ~FLAG_INVERSE_VALID;
			flags &= ~FLAG_BOUNDS_VALID;
			updateMinZoom();
			updateFitScale();
		}
	}

	public ZoomPanel zoomControls;
	/**
	 * These mode bits live in flags next to the FLAG_ bits without overlapping them;
	 * ZOOM_MODE_EXIT is the mask of both bits.
	 */
	static final int ZOOM_MODE_HIDDEN = 0, ZOOM_MODE_IN = 0x4000,
			ZOOM_MODE_OUT = 0x8000, ZOOM_MODE_EXIT = ZOOM_MODE_IN
					| ZOOM_MODE_OUT;

	/**
	 * Acts only when the view is a RenderSurface. A non-zero mode ORs its bit into flags (so IN
	 * then OUT leaves both bits set) and creates the ZoomPanel once, anchored at the current touch
	 * point and placed at the right edge of the documents view. Mode 0 clears both bits and
	 * detaches the panel. The renderer's alpha is animated on every path.
	 */
	void updateZoomMode(final int mode, boolean animated) {
		float opacity = 1.0f;
		final View p = getView();
		if (p instanceof RenderSurface) {
			final TaskList renderer = ((RenderSurface) p).getRenderer();
			if (mode != 0) {
				final ViewController controller = ViewController
						.findControllerFor(renderer);
				if (controller != null) {
					// The mode is recorded only when a controller exists; without one, the opacity
					// stays at 1.
					flags |= mode;
					ZoomPanel controls = this.zoomControls;
					if (controls == null) {
						final ViewGroup documents = controller.getDocuments();
						final float parentWidth = AbsoluteLayout.getSize(
								documents).width;

						final Context context = p.getContext();
						controls = new ZoomPanel(this, context, true);
						this.zoomControls = controls;
						controls.bounds.setFrom(touchPoint);
						controls.tempBounds
								.setFrom(toContentPoint(touchPoint.x, touchPoint.y));
						final CGSize size = AbsoluteLayout.getSize(controls);
						AbsoluteLayout.setFrameDp(controls, parentWidth
								- size.width, 102, size.width, size.height)
								.setGravity(33);

						documents.addView(controls);
					}
					if (animated) {
						controls.show();
					}
					// Only the pure zoom-in mode fades the renderer out.
					opacity = mode == ZOOM_MODE_IN ? 0.0f : 1.0f;
				} else {
					opacity = 1.0f;
				}
			} else {
				flags &= ~ZOOM_MODE_EXIT;
				final ZoomPanel controls = this.zoomControls;
				if (controls != null) {
					this.zoomControls = null;
					if (animated) {
						controls.hide();
					}
					AbsoluteLayout.removeFromParent(controls);
				}
			}
			renderer.animateAlpha(opacity, -3.0f);
		}
	}

	/**
	 * While viewRect is still empty, the first content rect also becomes the view rect, which
	 * recomputes the fit and minimum scales.
	 */
	public void setContentRect(final CGRect rect) {
		if (!CGRect.equalTo(contentRect, rect)) {
			contentRect.copyFrom(rect);
			if (CGRect.isEmpty(viewRect)) {
				setViewRect(rect);
			} else {
				updateMinZoom();
			}
		}
	}

	/**
	 * onTouchStart returning true makes the handler the active one for the touch. onTouchMove
	 * returning false takes the touch away and lets the gesture pan. The tap callbacks return true
	 * to stop further dispatch.
	 */
	public static interface TouchHandler {
		public boolean onTouchStart(PanZoomListener c);

		public boolean onTouchMove(PanZoomListener c, boolean waitTap);

		public boolean onTouchEnd(PanZoomListener c, boolean moved,
				boolean cancelled);

		public boolean onSingleTap(PanZoomListener c);

		public boolean onDoubleTap(PanZoomListener c);

		public boolean onLongPress(PanZoomListener c);
	}

	/**
	 * Declines every callback, so a touch given to it always falls through to panning and the
	 * default tap actions.
	 */
	public static class NoOpTouchHandler implements TouchHandler {
		@Override
		public boolean onTouchStart(PanZoomListener c) {
			return false;
		}

		@Override
		public boolean onTouchMove(PanZoomListener c, boolean waitTap) {
			return false;
		}

		@Override
		public boolean onTouchEnd(PanZoomListener c, boolean moved,
				boolean cancelled) {
			return false;
		}

		@Override
		public boolean onSingleTap(PanZoomListener c) {
			return false;
		}

		@Override
		public boolean onDoubleTap(PanZoomListener c) {
			return false;
		}

		@Override
		public boolean onLongPress(PanZoomListener c) {
			return false;
		}
	}

	/**
	 * Lets the listener animate from the given matrix to the current one,
	 * using the given speed for the duration of the call.
	 */
	public void animateMatrix(final AffineMatrix target,
			final float animationSpeed) {
		// The matrix itself is left unchanged; only previousMatrix takes the target, and the
		// listener gets both with animated set to true.
		final float oldAnimationSpeed = this.zoomSpeed;
		this.zoomSpeed = animationSpeed;

		previousMatrix.copyFrom(target);

		final ZoomListener listener = this.zoomListener;
		// onZoomStarted is sent only when no animation is running, so chained animations report a
		// single start.
		if ((flags & FLAG_ANIMATING) == 0) {
			flags &= ~FLAG_GESTURE_TRANSFORM;
			if (listener != null) {
				listener.onZoomStarted(this, true);
			}
		}
		flags &= ~FLAG_INVERSE_VALID;

		if (listener != null) {
			listener.onMatrixChanged(this, this.matrix, previousMatrix, true);
		}
		// Touches are dropped from here on until finishZoom clears the flag.
		flags |= FLAG_ANIMATING;
		this.zoomSpeed = oldAnimationSpeed;
	}

	/**
	 * Order matters: previousMatrix is saved before matrix is overwritten, and the inverse is
	 * invalidated before the listener runs, so conversions done in the callback use the new
	 * matrix. The animated case leaves FLAG_ANIMATING set, and onZoomEnded then waits for
	 * finishZoom.
	 */
	public void applyMatrix(final AffineMatrix target,
			final boolean animated) {

		previousMatrix.copyFrom(matrix);

		final ZoomListener listener = zoomListener;
		if ((flags & FLAG_ANIMATING) == 0) {
			flags &= ~FLAG_GESTURE_TRANSFORM;
			if (listener != null) {
				listener.onZoomStarted(this, animated);
			}
		}

		matrix.copyFrom(target);

		flags &= ~FLAG_INVERSE_VALID;

		if (listener != null) {
			listener.onMatrixChanged(this, target, previousMatrix, animated);
		}

		if (animated) {
			flags |= FLAG_ANIMATING;
		} else {
			flags &= ~FLAG_ANIMATING;
		}

		if (!animated && listener != null) {
			listener.onZoomEnded(this, animated);
		}
	}

	/**
	 * FLAG_INVERSE_VALID and FLAG_BOUNDS_VALID mark caches. The others hold gesture state or
	 * options; the default flags turn on pixel rounding, bounded and elastic panning.
	 */
	private static final int FLAG_INVERSE_VALID = 0x1,
			FLAG_ANIMATING = 0x4,
			FLAG_ZOOMING = 0x8, // a pan or pinch gesture is transforming
			FLAG_PENDING_TAP = 0x10, // no movement beyond the touch slop yet
			FLAG_TWO_FINGER_PAN = 0x20, // two fingers pan until they spread
			FLAG_SINGLE_TAP_DISPATCHED = 0x40,
			FLAG_BOUNDS_VALID = 0x80, // minX..maxY match the current scale
			FLAG_BOUNDS_DETERMINED = 0x100, // translation is kept in bounds
			FLAG_ELASTIC_PAN = 0x200, // gestures may overshoot the bounds
			FLAG_BOUNDED_IN_PAN_X = 0x400,
			FLAG_BOUNDED_IN_PAN_Y = 0x800,
			FLAG_PANNING_LOCKED = 0x1000,
			FLAG_HANDLERS_DISABLED = 0x2000,
			FLAG_ROUND_TO_PIXELS = 0x10000,
			FLAG_WAIT_DOUBLE_TAP = 0x80000,
			FLAG_TAP_CAPTURED = 0x100000,
			FLAG_GESTURE_TRANSFORM = 0x200000,
			FLAG_SCALING_TO_ZOOM_RANGE = 0x400000;

	/**
	 * Moves the touch listener from the old view to the new one, and adopts the view as
	 * ZoomListener when none is set. The slops are converted to view units before squaring: a 24
	 * px slop at scale 3 gives 8, stored as 64. Detaching a view cancels any touch in progress.
	 */
	public void setView(final View view) {
		if (this.view != view) {
			final View oldView = this.view;
			if (oldView != null) {
				oldView.setOnTouchListener(null);
			}
			if (view != null) {
				if (getZoomListener() == null
						&& view instanceof ZoomListener) {
					setZoomListener((ZoomListener) view);
				}
				view.setOnTouchListener(this);
				final Context context = view.getContext();
				final float scale = Scale.scale;
				final ViewConfiguration config = ViewConfiguration
						.get(context);
				final float touchSlop = config.getScaledTouchSlop() / scale;
				this.touchSlopSq = touchSlop * touchSlop;
				final float doubleTapSlop = config.getScaledDoubleTapSlop()
						/ scale;
				this.doubleTapSlopSq = doubleTapSlop * doubleTapSlop;
				final SharedPreferences prefs = AppSession.getPreferences();
				multiTouchPanMode = prefs.getBoolean(
						"pref_mutiltouchpan", false) ? 1 : 0;
			} else {
				cancelTouch();
				if (this.view == getZoomListener()) {
					setZoomListener(null);
				}
			}
			this.view = view;
		}
	}

	public void setZoomListener(final ZoomListener listener) {
		if (getZoomListener() != listener) {
			this.zoomListener = listener;
		}
	}

	/**
	 * Holds the Android pointer id for each of the two tracked slots.
	 */
	private final int[] pointerIds = new int[2];
	/**
	 * x and y are interleaved per slot (slot 0 at 0..1, slot 1 at 2..3). downPoints holds each
	 * pointer's latest position, prevPoints the position before the latest move, and startPoints
	 * the gesture anchor.
	 */
	private final float[] downPoints = new float[4];
	private final float[] prevPoints = new float[4];
	private final float[] startPoints = new float[4];
	MotionEvent pendingTapEvent;
	/**
	 * touchState is 1 while a touch sequence is active. tapCount counts the taps of the current
	 * double-tap series.
	 */
	int touchState, tapCount, flags = FLAG_ROUND_TO_PIXELS
			| FLAG_BOUNDED_IN_PAN_Y | FLAG_BOUNDED_IN_PAN_X
			| FLAG_ELASTIC_PAN | FLAG_BOUNDS_DETERMINED;
	private int pointerCount;
	float pinchStartScale;
	/**
	 * Score of the handler chosen by hit testing; -0.5 drops the slop to zero, and -0.25 lets
	 * moves reach the handler while a tap is pending.
	 */
	private float lastHitScore;
	ArrayList<TouchHandler> touchHandlers;
	TouchHandler activeHandler;

	/**
	 * Looked up once by reflection so checkTap can be posted with postDelayed.
	 */
	final private static Method checkTapMethod = ReflectBase.findMethod(
			PanZoomListener.class, "checkTap",
			new Class[] { MotionEvent.class });

	/**
	 * An active handler missing from the new list is ended and dropped first, so it never gets
	 * events after being removed.
	 */
	public void setTouchHandlers(final ArrayList<TouchHandler> handlers) {
		if (touchHandlers != handlers) {
			if (activeHandler != null
					&& (handlers == null || !handlers
							.contains(activeHandler))) {
				cancelTouch();
				activeHandler = null;
			}
			this.touchHandlers = handlers;
		}
	}

	/**
	 * Sets the matrix to the given scale and offset without notifying the
	 * listener; returns whether the matrix changed.
	 */
	public boolean setScaleOffset(final float scale, final float offsetX,
			final float offsetY) {
		// Pixels are rounded but the bounds are not clamped, and no listener is notified, so the
		// caller must redraw; any running animation flag is cleared.
		final AffineMatrix target = this.tempMatrix;
		target.m00 = scale;
		target.m10 = 0.0f;
		target.m01 = 0.0f;
		target.m11 = scale;
		target.tx = offsetX;
		target.ty = offsetY;

		if ((flags & FLAG_ROUND_TO_PIXELS) != 0) {
			final float s = Scale.scale;
			target.tx = Math.round(target.tx * s) / s;
			target.ty = Math.round(target.ty * s) / s;
		}

		final boolean changed;
		if (changed = !AffineMatrix.equalTo(matrix, target)) {
			previousMatrix.copyFrom(matrix);
			matrix.copyFrom(target);
			flags &= ~FLAG_INVERSE_VALID;
			flags &= ~FLAG_BOUNDS_VALID;
			flags &= ~FLAG_ANIMATING;
		}
		return changed;
	}

	/**
	 * Uses the smaller of the two ratios so the whole area fits. A 200x100 area in an 800x600 view
	 * gives min(4, 6) = 4, centred on the area's centre.
	 */
	public boolean zoomToArea(final float left, final float top,
			final float width, final float height, final boolean animated) {
		final float targetScaleX = viewRect.width / width;
		final float targetScaleY = viewRect.height / height;
		final float margin = targetScaleX < targetScaleY ? targetScaleX
				: targetScaleY;

		return zoomTo(margin, left + width / 2.0f, top + height / 2.0f,
				animated);
	}

	/**
	 * The scale is clamped to the zoom range, and the translation puts content point (cx, cy) at
	 * the centre of viewRect. With viewRect 0,0,800x600, scale 2 and point (100, 50): tx = 400 -
	 * 200 = 200, ty = 300 - 100 = 200.
	 */
	public boolean zoomTo(float scale, final float cx, final float cy,
			final boolean animated) {
		if (scale > maxZoom) {
			scale = maxZoom;
		} else if (scale < minZoom) {
			scale = minZoom;
		}
		final AffineMatrix target = tempMatrix;
		target.m00 = scale;
		target.m10 = 0.0f;
		target.m01 = 0.0f;
		target.m11 = scale;
		target.tx = .5f * viewRect.width - cx * scale + viewRect.x;
		target.ty = .5f * viewRect.height - cy * scale + viewRect.y;

		boolean changed = false;
		// The bounds must describe the target scale before clampMatrix runs; otherwise
		// ensureBoundsValid would rebuild them for the current scale.
		if (scale != getScale()) {
			flags &= ~FLAG_BOUNDS_VALID;
			updateBounds(scale);
			changed = true;
		}
		clampMatrix(target);
		if (!changed) {
			changed = !AffineMatrix.equalTo(matrix, target);
		}

		if (changed) {
			applyMatrix(target, animated);
			// Keeps the zoom panel's buttons and its anchor point in step with the new scale.
			if (zoomControls != null) {
				zoomControls.setIsZoomInEnabled(scale < maxZoom);
				zoomControls.setIsZoomOutEnabled(scale > minZoom);
				zoomControls.tempBounds.set(cx, cy);
				zoomControls.bounds.setFrom(toViewPoint(cx, cy));
			}
		}
		return changed;
	}

	/**
	 * Centres the content, scaled by the given factor, inside rect; the scale itself is not
	 * clamped to the zoom range. Content 1000x500 at 0.5 inside 0,0,800x600 gives tx = 150, ty =
	 * 175.
	 */
	public boolean zoomToFitRect(final float scale, final CGRect rect,
			final boolean animated) {
		final float scaledWidth = contentSize.width * scale;
		final float scaledHeight = contentSize.height * scale;
		final AffineMatrix target = tempMatrix;
		target.m00 = scale;
		target.m10 = 0.0f;
		target.m01 = 0.0f;
		target.m11 = scale;
		target.tx = .5f * (rect.width - scaledWidth) + rect.x;
		target.ty = .5f * (rect.height - scaledHeight) + rect.y;

		boolean changed = false;
		// updateBounds sets the bounds-valid flag itself, so the clamp below uses bounds for the
		// target scale.
		if (scale != getScale()) {
			updateBounds(scale);
			changed = true;
		}
		clampMatrix(target);
		if (!changed) {
			changed = !AffineMatrix.equalTo(matrix, target);
		}

		if (changed) {
			applyMatrix(target, animated);
			if (zoomControls != null) {
				zoomControls.setIsZoomInEnabled(scale < maxZoom);
				zoomControls.setIsZoomOutEnabled(scale > minZoom);
				zoomControls.bounds.set(CGRect.centerX(rect),
						CGRect.centerY(rect));
				zoomControls.tempBounds.setFrom(toContentPoint(
						zoomControls.bounds.x, zoomControls.bounds.y));
			}
		}
		return changed;
	}

	public boolean zoomToFit(final boolean animated) {
		return zoomToFitRect(fitScaleClamped, viewRect, animated);
	}

	public float getFitScale() {
		return fitScale;
	}

	/**
	 * Content larger than the view may slide from its far edge meeting the view's far edge up to
	 * its near edge at the view origin; smaller content gets one centred position. For a view at x
	 * 0 with width 800: content 1000 wide gives minX -200, maxX 0, and content 600 wide gives minX
	 * = maxX = 100.
	 */
	private void updateBounds(final float scale) {
		final float scaledContentWidth, scaledContentHeight;

		scaledContentWidth = contentSize.width * scale;
		scaledContentHeight = contentSize.height * scale;

		final CGRect viewport = getViewRect();

		if (scaledContentWidth > viewport.width) {
			minX = viewport.width - scaledContentWidth + viewport.x;
			maxX = viewport.x;
		} else {
			minX = maxX = (viewport.width - scaledContentWidth) / 2.0f
					+ viewport.x;
		}
		if (scaledContentHeight > viewport.height) {
			minY = viewport.y + (viewport.height - scaledContentHeight);
			maxY = viewport.y;
		} else {
			minY = maxY = viewport.y
					+ (viewport.height - scaledContentHeight) / 2.0f;
		}
		flags |= FLAG_BOUNDS_VALID;
	}

	/**
	 * The minimum lets the content shrink to half the view along its tighter axis, capped at 1.
	 * Zero or negative content sizes leave the old value.
	 */
	private void updateMinZoom() {
		final float contentWidth = contentSize.width;
		final float contentHeight = contentSize.height;

		if (contentWidth > 0.0f && contentHeight > 0.0f) {
			minZoom = Math.min(viewRect.width / 2 / contentWidth,
					viewRect.height / 2 / contentHeight);
			if (minZoom > 1.0f) {
				// never require zooming in beyond 1:1
				minZoom = 1.0f;
			}
		}
	}

	/**
	 * Zero or negative content sizes leave both fit scales unchanged.
	 */
	private void updateFitScale() {
		final float contentWidth = contentSize.width;
		final float contentHeight = contentSize.height;

		if (contentWidth > 0.0f && contentHeight > 0.0f) {
			final CGRect targetRect = viewRect;

			fitScale = Math.min(targetRect.width / contentWidth,
					targetRect.height / contentHeight);
			fitScaleClamped = Math.min(fitScale, 1);
		}
	}

	/**
	 * Rejects targets outside the zoom range; otherwise the target is modified in place by the
	 * clamp and applied at once, without animation.
	 */
	public boolean applyMatrixIfValid(final AffineMatrix target) {
		if (target.m00 > maxZoom || target.m00 < minZoom) {
			return false;
		}
		updateBounds(target.m00);
		clampMatrix(target);
		applyMatrix(target, false);
		return true;
	}

	/**
	 * Like toContentRect, this returns the shared Graphics.bounds.
	 */
	public CGRect toViewRect(final float sx, final float sy, final float ex,
			final float ey) {
		final CGRect rect = Graphics.bounds;
		return CGRect.applyTransform(rect, sx, sy, ex, ey, getMatrix());
	}

	/**
	 * Clamps the translation of the given matrix to the pan bounds and rounds
	 * it to pixels if enabled; returns whether it changed.
	 */
	public boolean clampMatrix(final AffineMatrix target) {
		// Callers that change the scale must call updateBounds for the new scale first, as the
		// zoom methods do, because ensureBoundsValid uses the current matrix's scale.
		float tx = target.tx;
		float ty = target.ty;
		if ((flags & FLAG_BOUNDS_DETERMINED) != 0) {
			ensureBoundsValid();
			if (tx < minX) {
				tx = minX;
			} else if (tx > maxX) {
				tx = maxX;
			}
			if (ty < minY) {
				ty = minY;
			} else if (ty > maxY) {
				ty = maxY;
			}
		}

		final float s = Scale.scale;
		if ((flags & FLAG_ROUND_TO_PIXELS) != 0) {
			tx = Math.round(tx * s) / s;
			ty = Math.round(ty * s) / s;
		}

		final boolean changed;
		if (tx == target.tx && ty == target.ty) {
			changed = false;
		} else {
			target.tx = tx;
			target.ty = ty;
			changed = true;
		}
		return changed;
	}

	private void ensureBoundsValid() {
		if ((flags & FLAG_BOUNDS_VALID) == 0) {
			updateBounds(getScale());
		}
	}

	public CGPoint getPreviousTouchPoint() {
		return previousTouchPoint;
	}

	public CGPoint getTouchPoint() {
		return touchPoint;
	}

	/**
	 * The result is the shared Graphics.tempPoint, and the next conversion overwrites it, so
	 * callers copy it right away, as updateZoomMode and zoomTo do.
	 */
	public CGPoint toContentPoint(final float x, final float y) {
		return CGPoint.transform(Graphics.tempPoint, x, y, getInverseMatrix());
	}

	/**
	 * An empty content rect adopts the view rect. The bounds are only marked stale, and are
	 * rebuilt on the next clamp.
	 */
	public void setViewRect(final CGRect rect) {
		if (!CGRect.equalTo(viewRect, rect)) {
			viewRect.copyFrom(rect);
			final CGRect cRect = contentRect;
			if (CGRect.isEmpty(cRect)) {
				cRect.copyFrom(rect);
			}
			flags &= ~FLAG_BOUNDS_VALID;
			updateMinZoom();
			updateFitScale();
		}
	}

	public void setRoundToPixels(final boolean value) {
		// & binds tighter than |, so the bit is cleared and then set again only when value is
		// true.
		flags = flags & ~FLAG_ROUND_TO_PIXELS
				| (value ? FLAG_ROUND_TO_PIXELS : 0);
	}

	public CGPoint toViewPoint(final float x, final float y) {
		return CGPoint.transform(Graphics.tempPoint, x, y, getMatrix());
	}

	/**
	 * Like zoomTo, but takes the translation directly and does not clamp the scale to the zoom
	 * range.
	 */
	public boolean setZoomAndPan(final float scale, final float tx,
			final float ty, final boolean animated) {
		final AffineMatrix target = tempMatrix;
		target.m00 = scale;
		target.m10 = 0.0f;
		target.m01 = 0.0f;
		target.m11 = scale;
		target.tx = tx;
		target.ty = ty;

		boolean changed = false;
		if (scale != getScale()) {
			flags &= ~FLAG_BOUNDS_VALID;
			updateBounds(scale);
			changed = true;
		}
		clampMatrix(target);
		if (!changed) {
			changed = !AffineMatrix.equalTo(matrix, target);
		}

		if (changed) {
			applyMatrix(target, animated);
			if (zoomControls != null) {
				zoomControls.setIsZoomInEnabled(scale < maxZoom);
				zoomControls.setIsZoomOutEnabled(scale > minZoom);
			}
		}
		return changed;
	}

	/**
	 * Keeps the translation of a matrix changed by a gesture within the pan
	 * bounds; with elastic panning an overshoot is halved instead of cut off.
	 */
	public void clampTranslation(final AffineMatrix target) {
		float tx = target.tx;
		float ty = target.ty;
		// Bounds are checked only while the gesture is a two-finger pan or scaling to the zoom
		// range is on; otherwise only pixel rounding applies.
		if ((flags & (FLAG_SCALING_TO_ZOOM_RANGE | FLAG_TWO_FINGER_PAN)) != 0
				&& (flags & FLAG_BOUNDS_DETERMINED) != 0) {
			ensureBoundsValid();
			final boolean isElastic = (flags & FLAG_ELASTIC_PAN) != 0;
			// The elastic overshoot applies per axis when that axis is marked bounded-in-pan or
			// has room to slide. With minX -200 and tx -260, the overshoot of 60 halves to give tx
			// = -230; endZoomGesture later clamps it back.
			if (isElastic
					&& ((flags & FLAG_BOUNDED_IN_PAN_X) != 0 || minX != maxX)) {
				final float dx = minX - tx;
				if (dx > 0.0f) {
					tx = minX - dx * .5f;
				} else {
					final float dx2 = tx - maxX;
					if (dx2 > 0.0f) {
						tx = maxX + dx2 * .5f;
					}
				}
			} else {
				if (tx < minX) {
					tx = minX;
				} else if (tx > maxX) {
					tx = maxX;
				}
			}
			if (isElastic
					&& ((flags & FLAG_BOUNDED_IN_PAN_Y) != 0 || minY != maxY)) {
				final float dy = minY - ty;
				if (dy > 0.0f) {
					ty = minY - dy * .5f;
				} else {
					final float dy2 = ty - maxY;
					if (dy2 > 0.0f) {
						ty = dy2 * .5f + maxY;
					}
				}
			} else {
				if (ty < minY) {
					ty = minY;
				} else if (ty > maxY) {
					ty = maxY;
				}
			}
		}

		if ((flags & FLAG_ROUND_TO_PIXELS) != 0) {
			final float s = Scale.scale;
			tx = Math.round(tx * s) / s;
			ty = Math.round(ty * s) / s;
		}

		target.tx = tx;
		target.ty = ty;
	}

	public void setPanningEnabled(final boolean enabled) {
		flags = flags & ~FLAG_PANNING_LOCKED
				| (enabled ? 0 : FLAG_PANNING_LOCKED);
	}

	/**
	 * Runs either from the delayed post or from the next ACTION_DOWN. While the finger is still
	 * down after a first press with one pointer, the long press fires once its timeout is at most
	 * 100 ms away; otherwise the check is posted again for the remainder. With a 500 ms timeout
	 * and 300 ms elapsed, it reposts after 200 ms, converted to 0.2 seconds. After a finger up, a
	 * lone first tap is confirmed as a single tap.
	 */
	public void checkTap(final MotionEvent e) {
		MotionEvent pe;
		if ((pe = pendingTapEvent) != null) {
			if ((flags & FLAG_PENDING_TAP) != 0) {
				if (touchState == 1) {
					if (multiTouchPanMode == 0 && pointerCount == 1
							&& tapCount == 0) {
						final long delta = longPressTimeout
								- (SystemClock.uptimeMillis() - e.getDownTime());
						if (delta > 100) {
							postDelayed(checkTapMethod, e, delta / 1000.0d);
							return;
						}
						// Handlers read the press through getCurrentEvent, so lastEvent points at
						// the saved copy only during dispatch.
						lastEvent = pe;
						dispatchLongPress();
						lastEvent = null;
					}
				} else if (touchState == 0 && tapCount == 1) {
					lastEvent = pe;
					flags |= FLAG_SINGLE_TAP_DISPATCHED;
					dispatchSingleTap();
					lastEvent = null;
				}
			}
			recycleTapEvent();
		}
	}

	public ZoomListener getZoomListener() {
		final ZoomListener listener;
		return (listener = zoomListener) != null ? listener : null;
	}

	public void setTouchHandlersEnabled(boolean enabled) {
		flags = flags & ~FLAG_HANDLERS_DISABLED
				| (enabled ? 0 : FLAG_HANDLERS_DISABLED);
	}

	/**
	 * Moves by view units with rounding, but no bounds clamp and no listener notification.
	 */
	public boolean panBy(final float x, final float y) {
		final AffineMatrix target = this.tempMatrix;
		target.copyFrom(matrix);

		target.tx += x;
		target.ty += y;
		boolean changed = false;
		if ((flags & FLAG_ROUND_TO_PIXELS) != 0) {
			final float s = Scale.scale;
			target.tx = Math.round(target.tx * s) / s;
			target.ty = Math.round(target.ty * s) / s;
		}
		if (changed = !AffineMatrix.equalTo(matrix, target)) {
			previousMatrix.copyFrom(matrix);
			matrix.copyFrom(target);
			flags &= ~FLAG_INVERSE_VALID;
			flags &= ~FLAG_ANIMATING;
		}
		return changed;
	}

	/**
	 * Below minZoom, the target is rebuilt at minZoom so the content centre stays at its current
	 * view position, measured with the current matrix rather than the target. With minZoom 0.5,
	 * content 400x300 and its centre at view (250, 200): tx = 250 - 100 = 150, ty = 200 - 75 =
	 * 125. Above maxZoom, the content point now at the viewRect centre stays centred.
	 */
	public boolean clampToZoomRange(final AffineMatrix target) {
		final boolean changed;
		final float scale = target.m00;
		if (scale < minZoom) {
			final float margin = minZoom;
			final float ix = contentSize.width / 2.0f;
			final float iy = contentSize.height / 2;
			final CGPoint p = toViewPoint(ix, iy);
			target.m00 = margin;
			target.m10 = 0.0f;
			target.m01 = 0.0f;
			target.m11 = margin;
			target.tx = -(ix * margin - p.x);
			target.ty = -(iy * margin - p.y);
			changed = true;
		} else if (scale > maxZoom) {
			final float margin = maxZoom;
			final CGPoint p = toContentPoint(CGRect.centerX(viewRect),
					CGRect.centerY(viewRect));
			target.m00 = margin;
			target.m10 = 0.0f;
			target.m01 = 0.0f;
			target.m11 = margin;
			target.tx = -(p.x * margin - .5f * viewRect.width) + viewRect.x;
			target.ty = -(p.y * margin - .5f * viewRect.height) + viewRect.y;
			changed = true;
		} else {
			changed = false;
		}
		return changed;
	}

	public CGSize getContentSize() {
		return contentSize;
	}

	public AffineMatrix getMatrix() {
		return matrix;
	}

	/**
	 * The inverse is recomputed only after a matrix change clears the flag.
	 */
	public AffineMatrix getInverseMatrix() {
		if ((flags & FLAG_INVERSE_VALID) == 0) {
			inverseMatrix.invert(matrix);
			flags |= FLAG_INVERSE_VALID;
		}
		return inverseMatrix;
	}

	public float getScale() {
		return matrix.m00;
	}

	public CGRect getContentRect() {
		return contentRect;
	}

	public CGRect getViewRect() {
		return viewRect;
	}

	public float getZoomSpeed() {
		return zoomSpeed;
	}

	/**
	 * Called to close an animated change; it sends onZoomEnded only when an animation was in
	 * progress.
	 */
	public void finishZoom() {
		if ((flags & FLAG_ANIMATING) != 0) {
			flags &= ~FLAG_ANIMATING;
			final ZoomListener listener = zoomListener;
			if (listener != null) {
				listener.onZoomEnded(this, true);
			}
			flags &= ~FLAG_GESTURE_TRANSFORM;
		}
	}

	/**
	 * Runs once per gesture: the first move of a pan or pinch snapshots the matrix and the
	 * starting scale and reports a non-animated start.
	 */
	private void beginZoomGesture() {
		if ((flags & FLAG_ZOOMING) == 0) {
			startMatrix.copyFrom(matrix);
			pinchStartScale = getScale();
			flags |= FLAG_GESTURE_TRANSFORM;
			final ZoomListener zoomListener = this.zoomListener;
			if (zoomListener != null) {
				zoomListener.onZoomStarted(this, false);
			}
			flags |= FLAG_ZOOMING;
		}
	}

	/**
	 * A pinch that started above 1.5x the fit scale and ended below it snaps to fit. With fit 0.5,
	 * a start of 1.0 (> 0.75) ending at 0.4 triggers zoomToFit. Otherwise the matrix settles back
	 * into the zoom range and pan bounds with an animation at speed 0.2, or the gesture ends at
	 * once when nothing needs to move.
	 */
	private void endZoomGesture() {
		if ((flags & FLAG_ZOOMING) != 0) {
			flags &= ~FLAG_ZOOMING;
			final float scale = getScale();

			if (pinchStartScale > (fitScale * 1.5f) && scale < fitScale) {
				// Setting the animating flag first stops applyMatrix from sending a second
				// onZoomStarted, since the gesture already sent one.
				flags |= FLAG_ANIMATING;
				zoomToFit(true);
			} else {
				final AffineMatrix matrix = tempMatrix;
				matrix.copyFrom(this.matrix);
				boolean changed = clampToZoomRange(matrix);
				if (changed) {
					updateBounds(matrix.m00);
				}
				if (clampMatrix(matrix)) {
					changed = true;
				}
				if (changed) {
					final float oldAnimationSpeed = zoomSpeed;
					zoomSpeed = 0.2f;
					flags |= FLAG_ANIMATING;
					applyMatrix(matrix, true);
					zoomSpeed = oldAnimationSpeed;
				} else {
					final ZoomListener listener = zoomListener;
					if (listener != null) {
						listener.onZoomEnded(this, false);
					}
					flags &= ~FLAG_GESTURE_TRANSFORM;
				}
			}
			// Re-anchors the zoom panel to the view centre and the content point under it.
			if (zoomControls != null) {
				final CGPoint p = zoomControls.bounds;
				p.set(CGRect.centerX(viewRect), CGRect.centerY(viewRect));
				zoomControls.tempBounds
						.setFrom(toContentPoint(p.x, p.y));
			}
		}
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		final float scale = Scale.scale;
		final int action = event.getAction();

		if ((flags & FLAG_ANIMATING) != 0) {
			// touches are dropped while the matrix animates
			this.touchState = 0;
		} else if (touchState != 0 || action == MotionEvent.ACTION_DOWN) {
			final float[] downPoints = this.downPoints;
			boolean isEnded = false;

			switch (action) {
			default: {
				final int maskedAction = action & MotionEvent.ACTION_MASK;
				// Extracts the index of the pointer that went down or up from the high bits of the
				// action.
				final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int id = PlatformCompat.instance
						.getPointerId(event, pointerIndex);
				switch (maskedAction) {
				case MotionEvent.ACTION_POINTER_DOWN:
					recycleTapEvent();
					// Only a second pointer is accepted; a third or later pointer is ignored.
					if (pointerCount == 1) {
						final float xi = PlatformCompat.instance.getX(event,
								pointerIndex)
								/ scale;
						final float yi = PlatformCompat.instance.getY(event,
								pointerIndex)
								/ scale;

						// A second finger joins only if no handler owns the touch, the tap is
						// still pending, or it comes within 2000 ms of the first press.
						final boolean allowNewPointer = activeHandler == null
								|| (flags & FLAG_PENDING_TAP) != 0
								|| event.getEventTime() - event.getDownTime() <= 2000;

						if (allowNewPointer) {
							final int i = pointerCount * 2;
							pointerIds[pointerCount] = id;
							downPoints[i + 0] = xi;
							downPoints[i + 1] = yi;
							startPoints[i + 0] = xi;
							startPoints[i + 1] = yi;
							prevPoints[i + 0] = xi;
							prevPoints[i + 1] = yi;
							pointerCount++;
							// Two-finger pan survives only with pan mode on and the second finger
							// within 200 view units of the first.
							if ((flags & FLAG_TWO_FINGER_PAN) != 0) {
								final float dx = xi - downPoints[0];
								final float dy = yi - downPoints[1];
								if (multiTouchPanMode <= 0
										|| !(dy * dy + dx * dx <= 200.0f * 200.0f)) {
									flags &= ~FLAG_TWO_FINGER_PAN;
								}
							}
							if (pointerCount > 1) {
								if ((flags & FLAG_ZOOMING) != 0) {
									if ((flags & FLAG_TWO_FINGER_PAN) != 0) {
										// Shifts the second start point back by the first finger's
										// pan so far. The start centre then trails the current
										// centre by exactly that pan, and the view does not jump.
										startPoints[2] -= downPoints[0]
												- startPoints[0];
										startPoints[3] -= downPoints[1]
												- startPoints[1];
									} else {
										// A pinch that starts mid-pan re-anchors to the current
										// matrix and the first finger's current position.
										startMatrix.copyFrom(matrix);
										startPoints[0] = downPoints[0];
										startPoints[1] = downPoints[1];
									}
								} else {
									// A second finger before any pan takes the touch from its
									// handler, reported as cancelled.
									final TouchHandler activeHandler = this.activeHandler;
									if (activeHandler != null) {
										this.activeHandler = null;
										activeHandler.onTouchEnd(this,
												(flags & FLAG_PENDING_TAP) == 0, true);
										startPoints[0] = downPoints[0];
										startPoints[1] = downPoints[1];
									}
								}
							}
						}
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:

					// With pan mode on, the slots are compacted so the remaining finger moves to
					// slot 0; without it, any finger lifting ends the whole gesture.
					for (int index = 0; index < pointerCount; index++) {
						if (pointerIds[index] == id) {
							if (multiTouchPanMode > 0) {
								pointerCount--;
								for (; index < pointerCount; index++) {
									pointerIds[index] = pointerIds[index + 1];
									final int indexXY = index * 2;
									final int next = indexXY + 2;
									downPoints[indexXY + 0] = downPoints[next + 0];
									downPoints[indexXY + 1] = downPoints[next + 1];
									startPoints[indexXY + 0] = startPoints[next + 0];
									startPoints[indexXY + 1] = startPoints[next + 1];
									prevPoints[indexXY + 0] = prevPoints[next + 0];
									prevPoints[indexXY + 1] = prevPoints[next + 1];
								}
							} else {
								pointerCount = 0;
							}
							// A lone remaining finger after a pinch re-anchors so it keeps panning
							// from the current matrix.
							if (pointerCount == 1) {
								if ((flags & FLAG_ZOOMING) != 0
										&& (flags & FLAG_TWO_FINGER_PAN) == 0) {
									startMatrix.copyFrom(matrix);
									startPoints[0] = downPoints[0];
									startPoints[1] = downPoints[1];
								}
							} else if (pointerCount == 0) {
								isEnded = true;
							}
							break;
						}
					}
					break;
				}
				break;
			}
			case MotionEvent.ACTION_DOWN: {
				// The tap series continues only when this press comes within doubleTapTimeout of
				// the last up and within the double-tap slop of prevPoints slot 0, which still
				// holds the last tap's position when that tap did not move.
				cancelTouch();
				int taps = tapCount;
				final float xi = event.getX() / scale;
				final float yi = event.getY() / scale;
				if (taps > 0) {
					if (event.getDownTime() - lastTapUpTime > doubleTapTimeout) {
						taps = 0;
					} else {
						final float dx = xi - prevPoints[0];
						final float dy = yi - prevPoints[1];
						if (dx * dx + dy * dy > doubleTapSlopSq) {
							taps = 0;
						}
					}
				}
				// A first tap still awaiting its timeout is settled now, so its single tap fires
				// before the new press begins.
				if (pendingTapEvent != null && taps < 1) {
					checkTap(pendingTapEvent);
				}
				recycleTapEvent();

				this.touchState = 1;
				flags |= FLAG_PENDING_TAP;
				this.lastEvent = event;
				this.tapCount = taps;
				pointerIds[0] = PlatformCompat.instance.getPointerId(event, 0);
				downPoints[0] = xi;
				downPoints[1] = yi;
				startPoints[0] = xi;
				startPoints[1] = yi;
				prevPoints[0] = xi;
				prevPoints[1] = yi;
				pointerCount = 1;

				// Every touch starts as a potential two-finger pan, until a second finger or a
				// spreading pinch clears the flag.
				flags |= FLAG_TWO_FINGER_PAN;

				touchPoint.x = downPoints[0];
				touchPoint.y = downPoints[1];

				if (taps < 1) {
					flags |= FLAG_WAIT_DOUBLE_TAP;
					flags &= ~FLAG_SINGLE_TAP_DISPATCHED;
					flags &= ~FLAG_TAP_CAPTURED;
					// Inside a popover, taps are marked captured: no delayed single tap is posted,
					// and the up event does not fire one.
					if (ScreenStack.findPopover(v) != null) {
						flags |= FLAG_TAP_CAPTURED;
					}
				}

				final ArrayList<TouchHandler> touchHandlers = this.touchHandlers;

				// The previous handler is kept only during the second tap of a series and while it
				// is still listed.
				if (this.activeHandler != null) {
					if (tapCount == 0 || touchHandlers == null
							|| !touchHandlers.contains(this.activeHandler)) {
						this.activeHandler = null;
					}
				}

				// No handler is chosen when handlers are disabled or when only the zoom-in mode
				// bit is set.
				if (touchHandlers != null
						&& (flags & FLAG_HANDLERS_DISABLED) == 0
						&& (flags & ZOOM_MODE_EXIT) != ZOOM_MODE_IN) {
					float score = this.lastHitScore;
					this.lastHitScore = 0.0f;
					// A handler kept from the first tap gets the touch again, unless it is a
					// HistoryReader that is now disabled.
					TouchHandler hitTouchHandler = this.activeHandler;
					if (hitTouchHandler != null) {
						this.activeHandler = null;
						if (hitTouchHandler instanceof HistoryReader
								&& !((HistoryReader) hitTouchHandler)
										.isEnabled()) {
							hitTouchHandler = null;
						}
					}
					if (hitTouchHandler == null) {
						// lowest score wins; a pass stops at its first match
						score = 4000000.0f;
						// Up to three passes hit-test the enabled HistoryReaders with a 1024
						// radius, ignoring scores below -0.5 and letting later readers win ties.
						// In the last pass, the first accepted reader ends the scan, and any pass
						// that finds a reader stops the passes.
						for (int pass = 0; pass <= 2; pass++) {
							for (final TouchHandler handler : touchHandlers) {
								if (!(handler instanceof HistoryReader)) {
									continue;
								}
								final HistoryReader reader = (HistoryReader) handler;
								if (!reader.isEnabled()) {
									continue;
								}
								final float hitScore = reader.hitTest(this, xi,
										yi, 1024.0f, pass);
								if (!(hitScore >= -0.5f)) {
									continue;
								}
								if (hitScore <= score) {
									score = hitScore;
									hitTouchHandler = handler;
								}
								if (pass == 2) {
									break;
								}
							}
							if (hitTouchHandler != null) {
								break;
							}
						}

						// An exact -0.5 hit becomes -0.25 inside a popover. Elsewhere, the wait
						// for a double tap is dropped, so the up event fires the single tap at
						// once.
						if (score == -0.5f) {
							if ((flags & FLAG_TAP_CAPTURED) != 0) {
								score = -0.25f;
							} else {
								flags &= ~FLAG_WAIT_DOUBLE_TAP;
							}
						}
					}
					// Without a hit, the remaining handlers are asked in list order, and the first
					// to accept owns the touch.
					if (hitTouchHandler == null) {
						for (final TouchHandler handler : touchHandlers) {
							if (handler instanceof HistoryReader) {
								continue;
							}
							if (handler.onTouchStart(this)) {
								this.activeHandler = handler;
								break;
							}
						}
					} else if (hitTouchHandler.onTouchStart(this)) {
						this.activeHandler = hitTouchHandler;
						this.lastHitScore = score;
					}
				}

				if (taps < 1
						&& (flags & FLAG_TAP_CAPTURED) == 0
						&& (multiTouchPanMode == 0 || (flags & FLAG_WAIT_DOUBLE_TAP) != 0)) {
					// The event is copied because the system reuses it after dispatch; the timeout
					// is converted to seconds, so 300 ms becomes 0.3.
					pendingTapEvent = MotionEvent.obtain(event);
					postDelayed(checkTapMethod, pendingTapEvent,
							doubleTapTimeout / 1000.0d);
				}

				break;
			}
			case MotionEvent.ACTION_UP:
				isEnded = true;
				break;
			case MotionEvent.ACTION_CANCEL:
				cancelTouch();
				break;
			case MotionEvent.ACTION_MOVE: {
				// Pointers are matched by id; a slot whose pointer is missing from this event
				// keeps its last position.
				for (int i = 0; i < pointerCount; i++) {
					final int indexXY = i * 2;
					final int index = PlatformCompat.instance
							.findPointerIndex(event, pointerIds[i]);
					if (index >= 0) {

						prevPoints[indexXY + 0] = downPoints[indexXY + 0];
						prevPoints[indexXY + 1] = downPoints[indexXY + 1];

						final float x = PlatformCompat.instance.getX(event, index)
								/ scale;
						final float y = PlatformCompat.instance.getY(event, index)
								/ scale;
						downPoints[indexXY + 0] = x;
						downPoints[indexXY + 1] = y;
					}
				}

				boolean firePan = true;
				final boolean pendingTap = (flags & FLAG_PENDING_TAP) != 0;

				if (pendingTap) {
					if (pointerCount == 1) {
						float panSlopSq = touchSlopSq;
						// A handler hit with score -0.5 gets zero slop, so any movement starts its
						// drag.
						if (activeHandler != null && lastHitScore == -0.5f) {
							panSlopSq = 0;
						}
						final float dx = downPoints[0] - startPoints[0];
						final float dy = downPoints[1] - startPoints[1];

						if (dx * dx + dy * dy > panSlopSq) {
							flags &= ~FLAG_PENDING_TAP;
							// uy is the absolute sine of the drag angle from horizontal. For dx 3
							// and dy 10, uy is about 0.958, which exceeds the threshold and holds
							// x.
							final double uy = Math.abs(dy
									/ Math.sqrt(dx * dx + dy * dy));
							if (uy > DIRECTION_THRESHOLD_X) {
								panDirection = -1;
							} else if (uy >= DIRECTION_THRESHOLD_Y) {
								panDirection = 0;
							} else {
								panDirection = 1;
							}
							firePan = true;
						} else {
							firePan = false;
						}
					} else {
						flags &= ~FLAG_PENDING_TAP;
					}
					// Once movement exceeds the slop, the pending tap copy and its callbacks are
					// dropped, so neither a single tap nor a long press fires.
					if (firePan) {
						recycleTapEvent();
					}
				}
				lastEvent = event;
				previousTouchPoint.x = prevPoints[0];
				previousTouchPoint.y = prevPoints[1];

				touchPoint.x = downPoints[0];
				touchPoint.y = downPoints[1];

				if (firePan) {
					boolean consumePan = false;
					final TouchHandler activeHandler = this.activeHandler;
					if (activeHandler != null) {
						// waitTap reports whether the tap was still pending before this move. A
						// handler that declines loses the touch, which then pans.
						consumePan = activeHandler.onTouchMove(this, pendingTap);
						if (!consumePan) {
							this.activeHandler = null;
							activeHandler.onTouchEnd(this, true, true);
						}
					}
					if (!consumePan && (flags & FLAG_PANNING_LOCKED) == 0) {
						if (pointerCount == 2) {
							beginZoomGesture();
							float startCenterX = .5f * (startPoints[0] + startPoints[2]);
							float startCenterY = (startPoints[1] + startPoints[3]) * .5f;
							float startDeltaX = startPoints[2] - startPoints[0];
							float startDeltaY = startPoints[3] - startPoints[1];

							final float centerX = (downPoints[0] + downPoints[2]) * .5f;
							final float centerY = (downPoints[1] + downPoints[3]) * .5f;
							final float deltaX = downPoints[2] - downPoints[0];
							final float deltaY = downPoints[3] - downPoints[1];
							// zoomChange is the ratio of the current finger distance to the start
							// distance; 150 against 100 gives 1.5.
							final float diff = deltaX * deltaX + deltaY * deltaY;
							float zoomChange = (float) Math.sqrt(diff
									/ (startDeltaX * startDeltaX + startDeltaY
											* startDeltaY));

							final AffineMatrix matrix = this.tempMatrix;
							// a two-finger pan turns into a pinch once the
							// fingers spread by more than 20%
							if ((flags & FLAG_TWO_FINGER_PAN) != 0
									&& zoomChange > 1.2f) {
								flags &= ~FLAG_TWO_FINGER_PAN;
								startMatrix.copyFrom(this.matrix);
								startPoints[0] = prevPoints[0];
								startPoints[1] = prevPoints[1];
								startPoints[2] = prevPoints[2];
								startPoints[3] = prevPoints[3];
								startCenterX = .5f * (startPoints[0] + startPoints[2]);
								startCenterY = (startPoints[1] + startPoints[3]) * .5f;
								startDeltaX = startPoints[2] - startPoints[0];
								startDeltaY = startPoints[3] - startPoints[1];
								zoomChange = (float) Math.sqrt(diff
										/ (startDeltaX * startDeltaX + startDeltaY
												* startDeltaY));
							}
							// A pan moves by the centre's displacement. A pinch scales about the
							// start centre, then places it at the current centre in pan mode or
							// leaves it at the start centre otherwise.
							if ((flags & FLAG_TWO_FINGER_PAN) != 0) {
								matrix.setTranslation(centerX - startCenterX,
										centerY - startCenterY);
							} else {
								matrix.setTranslation(-startCenterX, -startCenterY);
								matrix.multiplyScalar(zoomChange);
								if (multiTouchPanMode > 0) {
									matrix.shift(centerX, centerY);
								} else {
									matrix.shift(startCenterX, startCenterY);
								}
								// The scale changed, so the bounds must be rebuilt before
								// clampTranslation uses them.
								flags &= ~FLAG_BOUNDS_VALID;
							}

							previousMatrix.copyFrom(this.matrix);
							flags &= ~FLAG_INVERSE_VALID;

							this.matrix.setConcat(startMatrix, matrix);

							// FLAG_SCALING_TO_ZOOM_RANGE is off in the default flags, so a pinch
							// may leave the zoom range until endZoomGesture settles it.
							if ((flags & FLAG_SCALING_TO_ZOOM_RANGE) != 0) {
								clampToZoomRange(this.matrix);
							}
							clampTranslation(this.matrix);

							final ZoomListener listener = zoomListener;
							if (listener != null) {
								listener.onMatrixChanged(this, this.matrix,
										previousMatrix, false);
							}
						} else if (pointerCount == 1) {
							beginZoomGesture();

							previousMatrix.copyFrom(matrix);
							flags &= ~FLAG_INVERSE_VALID;
							float dx = downPoints[0] - startPoints[0];
							float dy = downPoints[1] - startPoints[1];
							// The held axis ignores motion until it exceeds 12 units. Its start
							// then shifts by 12 so the motion continues without a jump: dy 15
							// moves the start by 12 and leaves dy 3.
							if (panDirection == 1) {
								if (Math.abs(dy) - 12.0f > 0.0f) {
									startPoints[1] += 12.0f * Math.signum(dy);
									dy = downPoints[1] - startPoints[1];
									panDirection = 0;
								} else {
									dy = 0.0f;
								}
							} else if (panDirection == -1) {
								if (Math.abs(dx) - 12.0f > 0.0f) {
									startPoints[0] += 12.0f * Math.signum(dx);
									dx = downPoints[0] - startPoints[0];
									panDirection = 0;
								} else {
									dx = 0.0f;
								}
							}
							this.matrix.tx = dx + startMatrix.tx;
							this.matrix.ty = dy + startMatrix.ty;
							clampTranslation(this.matrix);

							final ZoomListener listener = zoomListener;
							if (listener != null) {
								listener.onMatrixChanged(this, this.matrix,
										previousMatrix, false);
							}
						}
					}
				} else if (this.activeHandler != null && lastHitScore == -0.25f) {
					this.activeHandler.onTouchMove(this, pendingTap);
				}
				break;
			}
			}

			// Read after the move handling, so a touch counts as a tap only if it never left the
			// slop.
			final boolean isTap = (flags & FLAG_PENDING_TAP) != 0;
			if (isEnded) {
				touchState = 0;
				endZoomGesture();

				boolean fireSingleTap = false;
				if (isTap) {
					// A first tap fires at once only when double taps are not awaited and the tap
					// is not captured; otherwise checkTap fires it later. A second tap fires a
					// double tap only if the single tap was not already dispatched.
					tapCount++;
					if (tapCount == 1) {
						if ((flags & FLAG_WAIT_DOUBLE_TAP) == 0
								&& (flags & FLAG_TAP_CAPTURED) == 0) {
							fireSingleTap = true;
						}
					} else if (tapCount == 2
							&& (flags & FLAG_SINGLE_TAP_DISPATCHED) == 0) {
						dispatchDoubleTap();
					}
				}
				if (this.activeHandler != null) {
					// The handler is kept after a tap so the second tap of a series can reach it,
					// and dropped after a drag.
					this.activeHandler.onTouchEnd(this, !isTap, false);
					if (!isTap) {
						this.activeHandler = null;
					}
				}
				if (fireSingleTap) {
					recycleTapEvent();
					flags |= FLAG_SINGLE_TAP_DISPATCHED;
					dispatchSingleTap();
				}
				pointerCount = 0;
				lastTapUpTime = event.getEventTime();
			}

			this.lastEvent = null;
		}
		return true;
	}

	/**
	 * The active handler is asked first, then the other handlers except HistoryReaders. In pure
	 * zoom-in mode, an unhandled tap leaves zoom mode instead.
	 */
	public boolean dispatchSingleTap() {
		boolean result = false;
		final TouchHandler activeHandler = this.activeHandler;
		if (activeHandler != null) {
			result = activeHandler.onSingleTap(this);
		}
		if (!result) {
			if ((flags & ZOOM_MODE_EXIT) != ZOOM_MODE_IN) {
				final ArrayList<TouchHandler> touchHandlers = this.touchHandlers;
				if (touchHandlers != null) {
					for (final TouchHandler handler : touchHandlers) {
						if (handler instanceof HistoryReader
								|| handler == activeHandler) {
							continue;
						}
						result = handler.onSingleTap(this);
						if (result) {
							break;
						}
					}
				}
			} else {
				updateZoomMode(ZOOM_MODE_HIDDEN, true);
			}
		}
		return result;
	}

	/**
	 * When no handler takes it, the default action zooms to fit. If already fitted, it fits
	 * exactly when fitScale exceeds 1, else zooms in around the touched content point.
	 */
	public boolean dispatchDoubleTap() {

		boolean result = false;
		TouchHandler activeHandler = this.activeHandler;
		if (activeHandler != null) {
			result = activeHandler.onDoubleTap(this);
		}
		if (!result) {
			final ArrayList<TouchHandler> touchHandlers = this.touchHandlers;
			if (touchHandlers != null) {
				for (final TouchHandler handler : touchHandlers) {
					if (handler instanceof HistoryReader
							|| handler == activeHandler) {
						continue;
					}
					result = handler.onDoubleTap(this);
					if (result) {
						break;
					}
				}
			}
		}
		if (!result) {
			boolean animate = true;
			if (!zoomToFit(animate)) {
				final float fitScale = this.fitScale;
				if (fitScaleClamped < fitScale) {
					zoomToFitRect(fitScale, getViewRect(),
							animate);
				} else {
					// zoom in to the next whole multiple of a device pixel
					final float s = getScale();
					float z = 1.0f / Scale.scale;
					while (Math.round(z / s) < 2) {
						z += 1.0f / Scale.scale;
					}
					final CGSize contentSize = this.contentSize;
					final CGPoint p = toContentPoint(
							touchPoint.x, touchPoint.y);
					// Zooming in happens only when the touch lies inside the content.
					if (p.x >= 0.0f && p.x < contentSize.width
							&& p.y >= 0.0f && p.y < contentSize.height) {
						zoomTo(z, p.x, p.y, animate);
					}
				}
			}
			// The default action counts as handled even when nothing changed.
			result = true;
		}
		return result;
	}

	public void resetZoom() {
		if ((flags & ZOOM_MODE_EXIT) != 0) {
			updateZoomMode(ZOOM_MODE_HIDDEN, true);
		}
	}

	/**
	 * A declining handler loses the touch as cancelled. An unhandled long press toggles between
	 * hidden and zoom-in modes, and from both bits set returns to hidden; zoom-out alone stays
	 * unchanged. The method always reports handled.
	 */
	public boolean dispatchLongPress() {
		TouchHandler activeHandler = this.activeHandler;
		boolean handled = false;
		if (activeHandler != null) {
			if (!activeHandler.onLongPress(this)) {
				this.activeHandler = null;
				activeHandler.onTouchEnd(this, false, true);
			} else {
				handled = true;
			}
		}
		if (!handled) {
			int value = flags & ZOOM_MODE_EXIT;
			if (value != ZOOM_MODE_OUT) {
				updateZoomMode(
						value == ZOOM_MODE_HIDDEN ? ZOOM_MODE_IN
								: ZOOM_MODE_HIDDEN, true);
			}
		}
		return true;
	}

	/**
	 * Does nothing when no touch is active. It ends any handler and gesture, then resets the
	 * pointer count and the tap series so the next press starts fresh.
	 */
	public void cancelTouch() {
		if (touchState != 0) {
			touchState = 0;
			recycleTapEvent();
			TouchHandler activeHandler = this.activeHandler;
			if (activeHandler != null) {
				this.activeHandler = null;
				activeHandler.onTouchEnd(this, (flags & FLAG_PENDING_TAP) == 0,
						true);
			}
			endZoomGesture();
			pointerCount = 0;
			tapCount = 0;
			lastTapUpTime = 0;
		}
	}
}
