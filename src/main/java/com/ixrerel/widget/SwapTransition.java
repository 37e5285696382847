/*
 * A SlideTransition that moves two views at the same time, each by its own width over 250 ms: the
 * container chosen by SlideTransition.prepare and the other controller's view. Direction 9 runs
 * the pair one way and any other direction runs it mirrored. Only the container's animation has
 * the listener, so the finish action is posted once.
 */
package com.ixrerel.widget;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import app.view.ViewController;

public class SwapTransition extends SlideTransition implements Animation.AnimationListener {
	View animatedView;

	public SwapTransition(int type) {
		super(type);
	}

	@Override
	public RecentFiles prepare(ViewController finishing, ViewController starting, boolean reverse) {
		SwapTransition b;
		if (super.prepare(finishing, starting, reverse) == null) {
			b = null;
		} else if (starting == null || !(finishing != null)) {
			b = null;
		} else {
			b = this;
			// The view of the controller that SlideTransition did not pick: the starting one when
			// reverse is true, the finishing one otherwise.
			this.animatedView = reverse ? starting.getDocuments() : finishing.getDocuments();
		}
		return b;
	}

	@Override
	public void cleanup(boolean isRunning) {
		super.cleanup(isRunning);
		animatedView.clearAnimation();
	}

	@Override
	public void startTransition(final Runnable finishedCallback) {
		this.finishAction = finishedCallback;

		// Fractions of the view's own width. They are 0 to 1 normally and 1 to 0 in reverse.
		final float start = !reverse ? 0 : 1;
		final float end = 1 - start;
		final Animation animation1, animation2;

		// When reverse is false, direction 9 moves the other view from 0 to 1 width to the right
		// while the container comes in from -1 to 0. Other directions mirror both moves.
		if (direction == 9) {
			animation1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, start,
				Animation.RELATIVE_TO_SELF, end,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0);
		}
		else {
			animation1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -start,
				Animation.RELATIVE_TO_SELF, -end,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0);
		}

		animation1.setDuration(250);
		animatedView.startAnimation(animation1);

		if (direction == 9) {
			animation2 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -end,
				Animation.RELATIVE_TO_SELF, -start,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0);
		}
		else {
			animation2 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, end,
				Animation.RELATIVE_TO_SELF, start,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0);
		}

		animation2.setDuration(250);
		// Only this animation reports its end, so the finish action depends on the container
		// animation finishing.
		animation2.setAnimationListener(this);
		container.startAnimation(animation2);
	}
}
