/*
 * Positions each child at a float x and y kept in its AbsoluteLayoutParams and sizes it exactly to
 * the width and height stored there. The static helpers setFrame, setFrameDp, setPosition and setX
 * write those params, either in pixels or in dp scaled by Scale.scale. When setFrame changes the
 * size of an AbsoluteLayout, it calls distributeExtraSpace, which moves or grows each child by its
 * gravity flags and calls setFrame on the child again, so the change cascades down the tree before
 * the rootController hears of it. onMeasure measures children exactly to their params and onLayout
 * places them at the rounded x and y. The coordinate helpers walk the parent chain up to a
 * RootLayout and return the shared Graphics objects, so a result must be read before the next
 * call.
 */
package app.view;

import IxraRio.CGPoint;
import IxraRio.CGRect;
import IxraRio.CGSize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Transformation;

import com.ixrerel.widget.TintedBitmapDrawable;

public class AbsoluteLayout extends ViewGroup {	
	/** provide additional LayoutParams fields to control our view positioning */
	public static class AbsoluteLayoutParams extends ViewGroup.LayoutParams {
	    public AbsoluteLayoutParams() {
	        super(0, 0);
	    }
	    public float x;
	    public float y;	    
	    /** resize flags: 1 moves x, 2 grows width, 4 only takes a share; 8, 0x10 and 0x20 do the same vertically */
	    private int gravity = 0;
	    /**
	     * Masks to the six flag bits: three horizontal and three vertical.
	     */
	    public int getGravity() { return gravity & 0x3f; }
	    public void setGravity(int gravity) {
	    	// Clears only the six flag bits before ORing in the new value, so any bits above 0x3f
	    	// already stored are kept.
	    	this.gravity = (this.gravity & ~0x3f) | gravity;
	    }
	}	
	/**
	 * A child that implements this supplies its own static transformation through
	 * getChildStaticTransformation.
	 */
	public static interface StaticTransformer { boolean applyTransformation(Transformation t); }

	/** return the parent if it is a ViewGroup, else null */
	public static ViewGroup getParentGroup(View view) {
		ViewParent parent = view.getParent();
		return parent instanceof ViewGroup ? (ViewGroup)parent : null;
	}

	/** create or update the item layout, scaling the values by the display density */
	public static AbsoluteLayoutParams setFrameDp(View view, float dx, float dy, float dw, float dh) {
		float s = Scale.scale;
		// Position is scaled but left fractional, while size is rounded, e.g. s=1.5 and dw=33
		// gives 49.5, which rounds to 50.
		return setFrame(view, (dx * s), (dy * s), Math.round(dw * s), Math.round(dh * s));
	}

	/** create or update the item layout, special method to deal with layout rects that are fractional after scaling */
	public static AbsoluteLayoutParams setFrame(View view, float x, float y, float w, float h) {
		// The size is rounded to whole pixels.
		int width = Math.round(w), height = Math.round(h);
		// These stay 0 for a view that had no AbsoluteLayoutParams, and resized stays false, so a
		// first assignment never triggers distributeExtraSpace.
		int oldWidth = 0, oldHeight = 0;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		boolean result = true, resized = false;
		if (params instanceof AbsoluteLayoutParams) {
			AbsoluteLayoutParams layout = (AbsoluteLayoutParams)params;
			oldWidth = layout.width; oldHeight = layout.height;
			resized = oldWidth != width || oldHeight != height;
			// With the size unchanged, only a moved origin counts; if nothing changed,
			// setLayoutParams is skipped and no new layout is requested.
			if (!resized) result = layout.x != x || layout.y != y;
		}
		else params = new AbsoluteLayoutParams();
		if (result) {
			((AbsoluteLayoutParams)params).x = x;
			((AbsoluteLayoutParams)params).y = y;
			((AbsoluteLayoutParams)params).width = width;
			((AbsoluteLayoutParams)params).height = height;
			view.setLayoutParams(params);
			if (resized) {
				if (view instanceof AbsoluteLayout) {
					AbsoluteLayout container = (AbsoluteLayout)view;
					// The container's children are moved and resized by the size difference before
					// the owning controller is notified.
					container.distributeExtraSpace(width, height, oldWidth, oldHeight);
					if (container.rootController != null) container.rootController.onLayoutChanged(width, height, oldWidth, oldHeight);
				}
			}
		}
		return (AbsoluteLayoutParams)params;
	}

	/**
	 * With adjustSpace the change goes through setLayoutParams and a relayout; without it, an
	 * existing params object is shifted in place by pixel offsets and no layout is requested.
	 */
	public static AbsoluteLayoutParams setPosition(View view, float x, float y, boolean adjustSpace) {
		boolean result = true;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params instanceof AbsoluteLayoutParams) {
			AbsoluteLayoutParams layout = (AbsoluteLayoutParams)params;
			if (adjustSpace) {
				result = layout.x != x || layout.y != y;
			}
			else {
				// The assignment stores the new x, then the view shifts by rounded x minus its
				// current left, e.g. left 10 and x 14.6 gives an offset of 5.
				if (layout.x != x) view.offsetLeftAndRight(Math.round(layout.x = x) - view.getLeft());
				if (layout.y != y) view.offsetTopAndBottom(Math.round(layout.y = y) - view.getTop());
				// Below SDK 11 the parent is invalidated so the shifted view is redrawn.
				if (PlatformCompat.sdkVersion < 11) {
					ViewGroup parent = getParentGroup(view);
					if (parent != null) parent.invalidate();
				}
				return layout;
			}
		}
		else params = new AbsoluteLayoutParams();
		// A view without AbsoluteLayoutParams gets fresh params whose width and height stay 0.
		if (result) {
			((AbsoluteLayoutParams)params).x = x;
			((AbsoluteLayoutParams)params).y = y;
			view.setLayoutParams(params);
		}
		return (AbsoluteLayoutParams)params;
	}

	/**
	 * Expects the view to already hold AbsoluteLayoutParams, because the cast fails otherwise.
	 */
	public static void setX(View view, float x) {
		AbsoluteLayoutParams layout = (AbsoluteLayoutParams)view.getLayoutParams();
		layout.x = x;
		int offset = Math.round(layout.x) - view.getLeft();
		if (PlatformCompat.sdkVersion < 11 && offset != 0) {
			ViewParent parent = view.getParent();
			if (parent != null) {
				Rect rect = Graphics.tempRect;
				int l = view.getLeft(), r = view.getRight();
				// The dirty rect spans the old and new horizontal extents, e.g. left 10, right 50
				// and offset -5 give l=5 and a width of 45.
				if (offset < 0) l += offset; else r += offset;
				rect.set(0, 0, r - l, view.getHeight());
				parent.invalidateChild(view, rect);
			}
		}
		view.offsetLeftAndRight(offset);
	}

	private static void insertAfter(ViewGroup group, View view, View anchor) {
		group.addView(view, group.indexOfChild(anchor) + 1);
	}
	private static void insertBefore(ViewGroup group, View view, View anchor) {
		group.addView(view, group.indexOfChild(anchor));
	}

	public static void applyBackground(View view, Drawable backImage, boolean anchored, int flags, float w , float h) {
		if (backImage instanceof TintedBitmapDrawable) ((TintedBitmapDrawable)backImage).setGravity(Gravity.CENTER);		
		view.setBackgroundDrawable(backImage);
		// The view is placed at the origin with a size of w by h in dp.
		setFrameDp(view, 0, 0, w, h);
	}

	public static void setBackground(View view, Drawable backImage, float w , float h) {
		applyBackground(view, backImage, true, -14540254, w, h);
	}

	public static void setAnimating(View view, boolean result) {
	}

	/** controller that owns this container view */
	public ViewController rootController;
	
	public AbsoluteLayout(Context context) {
		super(context);
		// Together with the drawing-cache overrides below, this keeps the container from rendering
		// through a layer or cache.
		PlatformCompat.instance.enableHardwareLayer(this, false);
		setAnimationCacheEnabled(false);
	}			

	public void addChildAfter(View view, View anchor) { insertAfter(this, view, anchor); }
	public void addChildBefore(View view, View anchor) { insertBefore(this, view, anchor); }
	
	@Override public void buildDrawingCache(boolean autoScale) { }
	/** move and resize children by their flags after this layout changed size */
	public void distributeExtraSpace(int width, int height, int oldWidth, int oldHeight) {
		// Deltas are whole pixels, and nothing moves when the size is unchanged.
		int dw = (width - oldWidth), dh = (height - oldHeight);
		if (dw != 0 || dh != 0) {
			int childCount = getChildCount();
			for (int n = 0; n < childCount; n++) {
				View child = getChildAt(n);
				AbsoluteLayoutParams params = (AbsoluteLayoutParams)child.getLayoutParams();
				float x = params.x, y = params.y;
				int w = params.width, h = params.height;
				int gravity = params.getGravity();
				if (gravity != 0) {
					// gc counts the flags sharing the delta, and flag 4 only takes a share without
					// moving or growing anything.
					int gc = 0; float extra;
					if ((gravity & 1) != 0) gc++;
					if ((gravity & 2) != 0) gc++;
					if ((gravity & 4) != 0) gc++;
					if (gc > 0) {
						// Integer division happens before the float conversion. For gravity 3 and
						// dw=7, gc=2, so extra=3 and w grows by 3; the remainder (7-3)/1=4 then
						// moves x. For gravity 6 and dw=10, w grows by 5 and the other 5 goes to
						// the flag-4 share.
						extra = dw / gc;
						if ((gravity & 2) != 0) {
							int round = Math.round(extra);
							w += round;
							if (gc > 1) extra = (dw - round) / (gc - 1);
						}
						if ((gravity & 1) != 0) x += extra;
					}
					// The vertical pass repeats the same split with 8 (move y), 0x10 (grow height)
					// and 0x20 (share only).
					gc = 0;
					if ((gravity & 8) != 0) gc++;
					if ((gravity & 0x10) != 0) gc++;
					if ((gravity & 0x20) != 0) gc++;
					if (gc > 0) {
						extra = dh / gc;
						if ((gravity & 0x10) != 0) {
							int round = Math.round(extra);
							h += round;
							if (gc > 1) extra = (dh - round) / (gc - 1);
						}
						if ((gravity & 8) != 0) y += extra;
					}
				}
				// setFrame is called even when gravity is 0; it returns early when nothing
				// changed, and recurses when a resized child is itself an AbsoluteLayout.
				AbsoluteLayout.setFrame(child, x, y, w, h);
			}
		}
	}
	@Override protected boolean getChildStaticTransformation(View v, Transformation t) {
		// Only children that implement StaticTransformer, and return true from it, get a
		// transformation applied.
		return v instanceof StaticTransformer && ((StaticTransformer)v).applyTransformation(t);
	}
	@Override public Bitmap getDrawingCache(boolean autoScale) { return null; }

	/** get frame coordinates for control created from layout */
	public static CGRect getLayoutRect(View view) {
		// Converts the stored pixel frame to dp by dividing by the scale, then writes it into the
		// shared Graphics.bounds.
		float s = Scale.scale; CGRect rect = Graphics.bounds;
		AbsoluteLayoutParams layout = (AbsoluteLayoutParams)view.getLayoutParams();
		rect.width = layout.width / s;
		rect.height = layout.height / s;
		rect.x = layout.x / s;
		rect.y = layout.y / s;
		return rect;
	}

	public CGSize getLayoutSize() {	return getSize(this); }
	public AbsoluteLayoutParams setFrameDp(float dx, float dy, float dw, float dh) { return setFrameDp(this, dx, dy, dw, dh); }
	public AbsoluteLayoutParams setFrame(Rect rect) { return setFrame(this, rect.left, rect.top, rect.width(), rect.height()); }
	/**
	 * The size comes from the layout params and the origin from the scroll offset, both in dp.
	 */
	public static CGRect getScrollRect(View view) {
		float s = Scale.scale;
		CGRect rect = Graphics.bounds;
		ViewGroup.LayoutParams layout = view.getLayoutParams();
		rect.width = layout.width / s;
		rect.height = layout.height / s;
		rect.x = view.getScrollX() / s;
		rect.y = view.getScrollY() / s;
		return rect;
	}

	public static CGSize getSize(View view) {
		float s = Scale.scale;
		CGSize size = Graphics.tempSize;
		ViewGroup.LayoutParams layout = view.getLayoutParams();
		size.width = layout.width / s;
		size.height = layout.height / s;
		return size;
	}
	
	/**
	 * Walks up from view until it reaches sibling, a RootLayout or null, subtracting each scroll
	 * and adding each rounded x and y (or left and top). The result stays in pixels. A parent that
	 * is not a View throws ClassCastException, which ends the walk with the sums so far.
	 */
	public static CGPoint convertPoint(View view, float fx, float fy, View sibling) {
		try {
			while (view != null && view != sibling && !(view instanceof RootLayout)) {
				fx -= view.getScrollX();
				fy -= view.getScrollY();
				ViewGroup.LayoutParams layout = view.getLayoutParams();
				if (layout instanceof AbsoluteLayoutParams) {
					fx += Math.round(((AbsoluteLayoutParams)layout).x);
					fy += Math.round(((AbsoluteLayoutParams)layout).y);
				}
				else {
					fx += view.getLeft();
					fy += view.getTop();
				}
				view = (View)view.getParent();
			}
		} catch (ClassCastException e) {
		}
		CGPoint point = Graphics.tempPoint;
		point.x = fx;
		point.y = fy;
		return point;
	}
	/**
	 * Scales dp to pixels, subtracts the view's chain of positions (adding scrolls) up to sibling,
	 * then adds sibling's own chain if it was not reached. The result is p minus the position of
	 * view plus the position of sibling, divided back to dp, with x and y left unrounded.
	 */
	private static CGPoint convertPointFromAncestor(View view, float fx, float fy, View sibling) {
		float s = Scale.scale;
		fx = fx * s; fy = fy * s;
		CGPoint point = Graphics.tempPoint;
		View parent = view;
		try {
			for (;;) {
				if (parent == null) break;
				if (parent == sibling) break;
				if (parent instanceof RootLayout) { parent = null; break; }
				fx += parent.getScrollX(); fy += parent.getScrollY();
				ViewGroup.LayoutParams layout = parent.getLayoutParams();
				if (layout instanceof AbsoluteLayoutParams) {
					fx -= ((AbsoluteLayoutParams)layout).x;
					fy -= ((AbsoluteLayoutParams)layout).y;
				}
				else {
					fx -= parent.getLeft();
					fy -= parent.getTop();
				}
				parent = (View)parent.getParent();
			}
		} catch (ClassCastException e) {
			// A non-View parent ends the first walk as if the root were reached, so sibling's
			// chain is still added.
			parent = null;
		}
		// When the first walk stopped at sibling, both positions are already relative to it and
		// the second walk is skipped.
		if (sibling != parent) {
			try {
				for (;;) {
					if (sibling == null || sibling instanceof RootLayout) { sibling = null; break; }
					fx -= sibling.getScrollX(); fy -= sibling.getScrollY();
					ViewGroup.LayoutParams layout = sibling.getLayoutParams();
					if (layout instanceof AbsoluteLayoutParams) {
						fx += ((AbsoluteLayoutParams)layout).x;
						fy += ((AbsoluteLayoutParams)layout).y;
					}
					else {
						fx += sibling.getLeft();
						fy += sibling.getTop();
					}
					sibling = (View)sibling.getParent();
				}
			} catch (ClassCastException e) {
			}
		}
		point.x = fx / s;
		point.y = fy / s;
		return point;
	}
	public CGRect convertRect(CGRect rect, View parent) {
		CGPoint point = convertPointFromAncestor(this, rect.x, rect.y, parent); // view to sibling
		CGRect bounds = Graphics.bounds;
		bounds.x = point.x;
		bounds.y = point.y;
		// Only the origin is converted; width and height are copied through in dp.
		bounds.width = rect.width;
		bounds.height = rect.height;
		return bounds;
	}
	
	/** remove the view from its parent, if any */
	public static void removeFromParent(View img) {
		ViewParent parent = img.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup)parent).removeView(img);
		}
	}
	
	/**
	 * Each child is placed at its rounded x and y with its measured size. Below SDK 11, static
	 * transformations are turned on at the first StaticTransformer child and off when none is
	 * found; on later SDKs the setting is left untouched.
	 */
	@Override protected void onLayout(boolean firstLayout, int l, int t, int r, int b) {
		int children = getChildCount();
		if (children > 0) {
			boolean checking = (PlatformCompat.sdkVersion < 11), matrix = false;
			for (int n = 0; n < children; n++) {
				View child = getChildAt(n);
				if (checking && (child instanceof StaticTransformer)) {
					matrix = true;
					checking = false;
					setStaticTransformationsEnabled(true);
				}
				AbsoluteLayout.AbsoluteLayoutParams layout = (AbsoluteLayoutParams)child.getLayoutParams();
				int cl = Math.round(layout.x);
				int ct = Math.round(layout.y);
				child.layout(cl, ct, cl + child.getMeasuredWidth(), ct + child.getMeasuredHeight());
			}
			if (checking && !matrix) setStaticTransformationsEnabled(false); // common case, optimize out onDraw checking
		}
	}
	/**
	 * Each child is measured exactly to its params, and the measured size is written back into
	 * them, so the params always mirror what was measured.
	 */
	@Override protected void onMeasure(int wSpec, int hSpec) {
		int children = getChildCount();
		for (int n = 0; n < children; n++) {
			View child = getChildAt(n);
			AbsoluteLayoutParams layout = (AbsoluteLayoutParams)child.getLayoutParams();
			child.measure(View.MeasureSpec.makeMeasureSpec(layout.width, View.MeasureSpec.EXACTLY),
						  View.MeasureSpec.makeMeasureSpec(layout.height, View.MeasureSpec.EXACTLY));
			layout.width = child.getMeasuredWidth();
			layout.height = child.getMeasuredHeight();
		}
		int explicitWidth = View.MeasureSpec.getSize(wSpec), width = explicitWidth;
		switch (View.MeasureSpec.getMode(wSpec)) {
		case View.MeasureSpec.EXACTLY: break;
		case View.MeasureSpec.AT_MOST:
			// Under AT_MOST the limit is kept only when the minimum reaches it; otherwise it falls
			// through to the minimum, e.g. a limit of 500 and a minimum of 0 gives 0. UNSPECIFIED
			// always takes the minimum.
			if (getSuggestedMinimumWidth() >= width) break; // cap this at a fixed value
		default: width = getSuggestedMinimumWidth();
		}
		int explicitHeight = View.MeasureSpec.getSize(hSpec), height = explicitHeight;
		switch (View.MeasureSpec.getMode(hSpec)) {
		case View.MeasureSpec.EXACTLY: break;
		case View.MeasureSpec.AT_MOST:
			if (getSuggestedMinimumHeight() >= height) break; // cap this at a fixed value
		default: height = getSuggestedMinimumHeight();
		}
		setMeasuredDimension(width, height);
	}
	 
	/** set a solid background color, or no background for null */
	public void setBackgroundColor(Counter temp) {
		// Counter.value is used directly as the ARGB color.
		if (temp == null)
			setBackgroundDrawable(null);
		else 
			setBackgroundDrawable(new ColorDrawable(temp.value));
	}
	
	/** drawing cache is always kept disabled */
	@Override public void setDrawingCacheEnabled(boolean disable) {
		// Whatever is passed, the cache is kept off.
		super.setDrawingCacheEnabled(false);
	}
}
