/*
 * Serves as the top of the view tree, sized to the display and mirrored in the activity's bounds
 * rect, which controllers use for their container frames. The AbsoluteLayout coordinate walks stop
 * at it. It holds one root controller, keeping that controller's container at child index 0, and
 * registers itself with the activity as the overlay. On measure it adopts the new size, updates
 * bounds and redistributes the change to its children.
 */
package app.view;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

/** used to provide static measureSpecs given constant static screen dimensions */
public class RootLayout extends AbsoluteLayout {	
	public final ProgressActivity activity;

	/** starts with the display size as its dimensions */
	public RootLayout(ProgressActivity context) {
		super(context);
		activity = context;
    	DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    	int tf, tt;
    	tf = metrics.widthPixels; tt = metrics.heightPixels;
    	context.bounds.set(0, 0, tf, tt);
    	Rect measuredRect = context.bounds;
    	// Seeding width and height from the display means the first measure redistributes only on
    	// a real size change.
    	width = measuredRect.width(); height = measuredRect.height();
	}

	public ViewController getRootController() { return rootController2; }

	/** refresh by registering with the activity again */
	public void onRefresh() {
		registerRoot();
	}

	/** register this layout with the activity */
	public void registerRoot() {
		activity.setOverlay(this);
	}

	/** warn when GPU rendering is forced, and notify the root controller */
	@Override protected void onAttachedToWindow() {					
		Activity owner;	
		if ((owner = activity) != null) {
			View decorView = owner.getWindow().getDecorView();
			boolean result;
			// When enableHardwareLayer reports true for the decor view, Graphics.initialized is
			// set and a warning toast is shown.
			if (decorView != null && (result = PlatformCompat.instance.enableHardwareLayer(decorView, false))) {
				if (result) {
					Graphics.initialized = true;
				}
				Toast.makeText(owner, "WARNING: turn off Force GPU rendering", Toast.LENGTH_SHORT).show();
			}
		}
		// The root controller is marked appearing before the children attach and disappearing once
		// super returns.
		if (rootController2 != null) rootController2.setAppearing(false);
		super.onAttachedToWindow();
		if (rootController2 != null) rootController2.setDisappearing(false);
	}

	@Override protected void onLayout(boolean firstLayout, int l, int t, int r, int b) {
		super.onLayout(firstLayout, l, t, r, b);
	}

	@Override protected void onMeasure(int wSpec, int hSpec) {			
		int oldWidth = width, oldHeight = height;
		int tf = width, tt = height;
		// An UNSPECIFIED dimension keeps the last known size.
		if (View.MeasureSpec.getMode(wSpec) != View.MeasureSpec.UNSPECIFIED) tf = View.MeasureSpec.getSize(wSpec);
		if (View.MeasureSpec.getMode(hSpec) != View.MeasureSpec.UNSPECIFIED) tt = View.MeasureSpec.getSize(hSpec);
		if (oldWidth != tf || oldHeight != tt) {
			width = tf; height = tt;
			activity.bounds.set(0, 0, tf, tt);
			// Children are moved and grown by the gravity flags before they are measured below.
			super.distributeExtraSpace(tf, tt, oldWidth, oldHeight);
		}
		// The layout then measures itself and its children exactly at the new size.
		super.onMeasure(View.MeasureSpec.makeMeasureSpec(tf, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(tt, View.MeasureSpec.EXACTLY));
	}

	/** replace the root controller and its container view */
	public void setRootViewController(ViewController child) {
		if (rootController2 != child) {
			if (rootController2 != null) removeView(rootController2.getDocuments());
			rootController2 = child;
			// Index 0 puts the controller's container first in drawing order, beneath any other
			// children.
			if (child != null) addView(child.getDocuments(), 0);
		}
	}

	int width, height;
	ViewController rootController2;
}
