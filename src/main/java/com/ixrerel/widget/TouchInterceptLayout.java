/*
 * Keeps a touch gesture aimed at the first child even when the finger is outside it, by shifting
 * each event onto that child's nearest edge before normal dispatch. A gesture becomes active on
 * ACTION_DOWN. While it is active, landing on any other child's hit rect ends redirection for the
 * rest of the gesture. The event is shifted back after dispatch, and every event is reported as
 * handled.
 */
package com.ixrerel.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import app.view.Graphics;

public class TouchInterceptLayout extends TouchGuardLayout {
	boolean touchActive;
	
	public TouchInterceptLayout(Context context) { super(context); }
	
	// Touches outside the first child are shifted onto its nearest edge
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean redirect = false;
		float dx = 0.0f;
		float dy = 0.0f;
		
		int childCount = getChildCount();
		if (childCount > 0) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN)
				touchActive = true;
			
			if (touchActive) {
				float x = event.getX();
				float y = event.getY();
				
				// A shared scratch rect is reused for each hit test instead of allocating one.
				Rect hitRect = Graphics.tempRect;
				
				redirect = true;
				if (childCount > 1) {
					for (int i = 1; i < childCount; ++i) {
						View child = getChildAt(i);
						child.getHitRect(hitRect);
						if (hitRect.contains((int)x, (int)y)) {
							touchActive = false;
							redirect = false;
							break;
						}
					}
				}
				
				if (redirect) {
					View child = getChildAt(0);
					child.getHitRect(hitRect);
					
					// If the child spans x 100 to 200, a touch at 50 gives dx 50 and lands on 100;
					// at 250, dx is -50.001, just inside the right edge; at 150, dx ends as 0.
					dx = hitRect.left - x;
					float offset;
					if (dx < 0) {
						offset = x - hitRect.right;
						if (offset < 0) {
							redirect = false;
							dx = 0.0f;
						} else {
							// The extra 0.001 keeps the shifted point inside, because the hit
							// rect's right edge is exclusive.
							dx = -offset - 0.001f;
							redirect = true;
						}
					} else
						redirect = true;
					
					// The vertical shift works the same way; inside the child vertically, dy stays
					// 0 and the horizontal decision stands.
					float top = hitRect.top - y;
					if (top < 0) {
						offset = y - hitRect.bottom;
						if (!(offset < 0)) {
							dy = -offset - 0.001f;
							redirect = true;
						}
					} else {
						redirect = true;
						dy = top;
					}
					
					// Only a touch inside the child on both axes leaves redirect false, and that
					// also ends redirection for the gesture.
					if (!redirect)
						touchActive = false;
				}
			}
		}
		
		if (redirect) {
			event.offsetLocation(dx, dy);
			super.dispatchTouchEvent(event);
			// Shifting back leaves the caller's event coordinates as they were.
			event.offsetLocation(-dx, -dy);
		} else
			super.dispatchTouchEvent(event);
		
		// Every event counts as consumed, whether or not a child handled it.
		return true;
	}
}
