/*
 * A SlideTransition variant that scales the prepared container over 200 ms instead of moving it.
 * When reverse is false it grows from 0 to full size, and when reverse is true it shrinks from
 * full size to 0. Direction 15 scales only vertically about the top-left corner, and other
 * directions scale both axes. At the end, SlideTransition's listener posts the finish action.
 */
package com.ixrerel.widget;

import IxraRio.CGRect;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import app.view.AbsoluteLayout;
import app.view.Scale;
import app.view.ViewController;

public class ScaleTransition extends SlideTransition {
	public ScaleTransition(int type) {
		super(type);
	}

	@Override
	public void startTransition(final Runnable finishedCallback) {
		this.finishAction = finishedCallback;

		final View container = this.container;
		final ViewController lastController = fromController;
		final Animation animation;

		if (lastController instanceof Popover) {
		}

		final AbsoluteLayout.AbsoluteLayoutParams pans = (AbsoluteLayout.AbsoluteLayoutParams) container.getLayoutParams();

		final float val1 = reverse ? 0.0f : 1.0f;
		final float val2 = reverse ? 1.0f : 0.0f;

		float y = 0.0f;
		// Any other direction sets the vertical pivot to the bottom edge and falls through into
		// case 14, which pivots at the top.
		switch (direction) {
		default:
			y = 1.0f;
		case 14: {
			// For a popover, the pivot x is the anchor's centre in container pixels. For example,
			// a centre of 120 dp at scale 2 with the container at x 100 gives 140. Otherwise the
			// pivot is the middle of the view.
			final float x = lastController instanceof Popover ? CGRect.centerX(((Popover) lastController).anchorRect) * Scale.scale - pans.x : 0.5f;
			animation = new ScaleAnimation(
				val2, val1, val2, val1,
				lastController instanceof Popover ? Animation.ABSOLUTE : Animation.RELATIVE_TO_SELF, x,
				Animation.RELATIVE_TO_SELF, y);
			break;
		}
		case 15:
			animation = new ScaleAnimation(
				1.0f, 1.0f, val2, val1,
				Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f);
			break;
		}

		animation.setDuration(200);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setAnimationListener(this);
		this.container.startAnimation(animation);

		// The popover's inner panel is invalidated so that it redraws as the animation begins.
		if (lastController instanceof Popover) {
			((Popover) lastController).getContentView().invalidate();
		}
	}
}
