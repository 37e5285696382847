/*
 * Slides the container of one controller over 250 ms when a screen changes. That controller is the
 * finishing one when reverse is true and the starting one otherwise. prepare must succeed before
 * startTransition, because it sets the controller, the direction of travel and the container. When
 * the animation ends, the finish action is posted, after its flag is set if it is a FlagRunnable.
 * cleanup drops the action and cancels the animation.
 */
package com.ixrerel.widget;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import IxraRio.FlagRunnable;

import app.core.ReflectBase;
import app.view.AbsoluteLayout;
import app.view.ViewController;

public class SlideTransition extends RecentFiles implements Animation.AnimationListener {
	final int direction;
	boolean reverse;
	Runnable finishAction;
	ViewGroup container;
	ViewController fromController;

	public SlideTransition(int type) {
		this.direction = type;
	}

	@Override
	public RecentFiles prepare(ViewController finishing, ViewController starting, boolean reverse) {
		RecentFiles b = this;
		// Returns null, meaning no transition, unless both controllers are present.
		if (starting == null || !(finishing != null)) {
			b = null;
		} else {
			this.fromController = reverse ? finishing : starting;
			this.reverse = reverse;
			this.container = fromController.getDocuments();
		}
		return b;
	}

	@Override
	public void cleanup(boolean isRunning) {
		finishAction = null;
		container.clearAnimation();
	}

	@Override
	public void startTransition(final Runnable finishedCallback) {
		this.finishAction = finishedCallback;
		final View container = this.container;
		final ViewController lastController = this.fromController;
		AbsoluteLayout.AbsoluteLayoutParams pans;
		float end;
		if (lastController instanceof Popover) {
		}
		pans = (AbsoluteLayout.AbsoluteLayoutParams) container.getLayoutParams();
		// Travel distance: direction 6 uses the height plus y, direction 5 uses the width plus x,
		// so the offset is crossed too, direction 8 uses the height and any other direction uses
		// the width.
		if (direction == 6) {
			end = pans.height + Math.round(pans.y);
		} else {
			if (direction == 5) {
				end = pans.width + Math.round(pans.x);
			} else {
				if (direction == 8) {
					end = pans.height;
				} else {
					end = pans.width;
				}
			}
		}
		// For example, with a width of 300 the default case slides in from -300 to 0. In reverse,
		// start is 300 and the distance is 0, so it slides out from 0 to -300.
		float start = reverse ? end : 0;
		float distance = end - start;
		final Animation animation;
		// Case 7 mirrors the default case to the right. Case 6 moves vertically from above and
		// case 8 from below. Direction 5 takes the default case.
		switch (direction) {
		default:
			animation = new TranslateAnimation(
				Animation.ABSOLUTE, -distance,
				Animation.ABSOLUTE, -start,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0);
			break;
		case 7:
			animation = new TranslateAnimation(
				Animation.ABSOLUTE, distance,
				Animation.ABSOLUTE, start,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0);
			break;
		case 6:
			animation = new TranslateAnimation(
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, -distance,
				Animation.ABSOLUTE, -start);
			break;
		case 8:
			animation = new TranslateAnimation(
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, distance,
				Animation.ABSOLUTE, start);
			break;
		}
		animation.setDuration(250);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setAnimationListener(this);
		this.container.startAnimation(animation);
		// Horizontal moves for directions 5 and 7 raise the container so it draws above its
		// siblings.
		if (direction == 5 || direction == 7) {
			this.container.bringToFront();
		}

		if (lastController instanceof Popover) {
			((Popover) lastController).getContentView().invalidate();
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// A FlagRunnable has its flag set before it is posted, so its code can tell that it came
		// from a finished animation.
		if(finishAction instanceof FlagRunnable) {
			((FlagRunnable)finishAction).flag = true;
		}
		ReflectBase.post(finishAction);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
