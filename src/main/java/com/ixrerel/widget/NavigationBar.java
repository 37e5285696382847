/*
 * Manages a title bar with a centered title and optional left and right buttons, swapping them as
 * the screen described by a ViewHolder changes. transitionTo takes the holder's primaryView as the
 * title, or else shows its text in a reused or new TextView. Its tertiaryView becomes the left
 * button, with a back button as fallback when addRoot is set, and its secondaryView becomes the
 * right button. When animated, the current and previous title slots are swapped, and old and new
 * views slide or fade in a direction set by backward. setRightButtonItem replaces the right button
 * without animation.
 */
package com.ixrerel.widget;

import IxraRio.CGRect;
import IxraRio.CGSize;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import app.view.AbsoluteLayout;
import app.view.Graphics;
import app.view.ViewController;
import app.view.ViewHolder;
import com.ixrerel.picsayfree.R;

public class NavigationBar extends AbsoluteLayout {
	View leftButton;
	View rightButton;
	
	private View titleView;
	View previousTitle;
	
	float textSize;
	
	public NavigationBar(Context context) {
		this(context, Graphics.titlePaint.getTextSize());
	}
	
	public NavigationBar(Context context, float textSize) {
		super(context);
		
		this.textSize = textSize;
	}
	
	public void transitionTo(ViewHolder view, final boolean addRoot, final boolean backward, boolean animated) {
		CGSize size = getLayoutSize();
		final float width = size.width;
		final float height = size.height;
		
		if (animated) {
			// Swapping first lets the outgoing title survive as previousTitle for its exit
			// animation, so two title views alternate between animated calls.
			View temp = this.titleView;
			this.titleView = this.previousTitle;
			this.previousTitle = temp;
		}
		
		View oldTitle = this.titleView;
		View titleView = view.primaryView;
		
		if (titleView != null) {
			ViewGroup.LayoutParams lp = getLayoutParams();
			AbsoluteLayout.setFrame(titleView, 0.0f, 0.0f, lp.width, lp.height).setGravity(2);
			
			android.view.ViewParent parent = titleView.getParent();
			// A view already in this bar is just shown again; one held by another parent is
			// detached first, since a view can have only one parent.
			if (parent == this)
				titleView.setVisibility(VISIBLE);
			else {
				if (parent != null)
					AbsoluteLayout.removeFromParent(titleView);
				addView(titleView);
			}
		} else {
			TextView titleText;
			// Reusing the text view in the current slot avoids adding a new TextView on every
			// transition.
			if (this.titleView instanceof TextView) {
				titleText = (TextView) this.titleView;
				titleText.setVisibility(VISIBLE);
			} else {
				titleText = createTitleView();
				this.titleView = titleText;
				addView(titleText);
			}
			
			titleText.setText(view.text);
			titleView = titleText;
		}
		
		// Without animation the outgoing title is hidden at once; with animation it stays visible
		// so it can play its exit.
		if (!animated && oldTitle != null && oldTitle != titleView)
			oldTitle.setVisibility(GONE);
		this.titleView = titleView;
		
		View lButton = view.tertiaryView;
		// With no left view supplied and addRoot set, a back button is built whose click is passed
		// to the parent layout's root controller.
		if ((lButton == null) && addRoot)
			(lButton = new LabeledButton(getContext(), false, R.raw.previous, 0, height)).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					android.view.ViewParent parent = getParent();
					if (parent instanceof AbsoluteLayout) {
						ViewController con = ((AbsoluteLayout)parent).rootController;
						if (con != null)
							con.matches((Object) v);
					}
				}
			});
		
		if (lButton != leftButton) {
			if (lButton != null) {
				CGRect bounds = AbsoluteLayout.getLayoutRect(lButton);
				// Centered vertically: with a bar height of 44 and a button height of 30, the
				// button's top is 7.
				AbsoluteLayout.setFrameDp(lButton, 0.0f, (height - bounds.height) / 2.0f, bounds.width, bounds.height).setGravity(36);
				
				addView(lButton);
				if (animated) {
					// The new left button slides in from one parent width to the right when moving
					// forward and from the left when going back; it also fades in only when moving
					// forward.
					float min = backward ? -1.0f : 1.0f;
					Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, min, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					
					// Fade in when moving forward
					if (!backward) {
						AnimationSet set = new AnimationSet(true);
						set.addAnimation(a);
						set.addAnimation(new AlphaAnimation(0.0f, 1.0f));
						a = set;
					}
					
					a.setDuration(250);
					lButton.setAnimation(a);
				}
			}
			
			if (leftButton != null) {
				if (animated) {
					// The outgoing button slides the opposite way from the incoming one before it
					// is removed.
					float min = backward ? 1.0f : -1.0f;
					Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, min, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					a.setDuration(250);
					leftButton.setAnimation(a);
				}
				removeView(leftButton);
			}
			
			leftButton = lButton;
		}
		
		View rButton = view.secondaryView;
		if (rButton != rightButton) {
			if (rButton != null) {
				CGRect bounds = AbsoluteLayout.getLayoutRect(rButton);
				// Right-aligned: x is the bar width minus the button width, centered vertically
				// like the left button.
				AbsoluteLayout.setFrameDp(rButton, width - bounds.width, (height - bounds.height) / 2.0f, bounds.width, bounds.height).setGravity(33);
				
				addView(rButton);
				if (animated) {
					Animation a;
					// Going back, the new right button slides in from one parent width to the
					// left. Going forward, it grows from its center after a 250 ms delay.
					if (backward) {
						float min = backward ? -1.0f : 1.0f;
						a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, min, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
						a.setDuration(250);
					} else {
						a = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						a.setDuration(250);
						a.setStartOffset(250);
					}
					rButton.setAnimation(a);
				}
			}
			
			if (rightButton != null) {
				if (animated) {
					float min = backward ? 1.0f : -1.0f;
					Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, min, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					a.setDuration(250);
					rightButton.setAnimation(a);
				}
				removeView(rightButton);
			}
			
			rightButton = rButton;
		}
		
		if (animated) {
			// Forward, the previous title exits and the new one enters; backward, the roles of the
			// two views are reversed.
			View exitingView = backward ? titleView : previousTitle;
			View enteringView = backward ? previousTitle : titleView;
			
			float exiting = backward ? 0.0f : 1.0f;
			float entering = backward ? 1.0f : 0.0f;
			
			// Forward (exiting 1, entering 0), the previous title slides from 0 to one parent
			// width left, while the new title moves from half a width right into place and fades
			// in. Backward (exiting 0, entering 1), the new title slides in from one width left,
			// while the previous title drifts half a width right and fades out.
			Animation forward = exitingView != null ?
					new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -entering, Animation.RELATIVE_TO_PARENT, -exiting, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f) : null;
					
					Animation back = enteringView != null ?
							new TranslateAnimation(Animation.RELATIVE_TO_PARENT, exiting * 0.5f, Animation.RELATIVE_TO_PARENT, entering * 0.5f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f) : null;
							
							if (back != null) {
								AnimationSet set = new AnimationSet(true);
								set.addAnimation(back);
								set.addAnimation(new AlphaAnimation(entering, exiting));
								back = set;
							}
							
							if (forward != null) {
								forward.setDuration(250);
								exitingView.setAnimation(forward);
							}
							
							if (back != null) {
								back.setDuration(250);
								enteringView.setAnimation(back);
							}
							
							// The previous title is set GONE as soon as its animation is attached.
							if (previousTitle != null)
								previousTitle.setVisibility(GONE);
							
							invalidate();
		}
	}
	
	protected TextView createTitleView() {
		TextView result = new TextView(getContext());
		result.setTextColor(0xFFFFFFFF);
		result.setGravity(Gravity.CENTER);
		result.setTypeface(Graphics.titlePaint.getTypeface());
		result.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
		
		ViewGroup.LayoutParams lp = getLayoutParams();
		// The title fills the whole bar, so Gravity.CENTER centers the text within it.
		AbsoluteLayout.setFrame(result, 0.0f, 0.0f, lp.width, lp.height).setGravity(2);
		
		return result;
	}
	
	public void setLeftButtonVisibility(int visibility) {
		if (leftButton != null)
			leftButton.setVisibility(visibility);
	}
	
	public void setRightButtonItem(View view) {
		// Unlike transitionTo, the new button is added before the old one is removed, and nothing
		// animates.
		if (view != rightButton) {
			if (view != null) {
				CGSize size = getLayoutSize();
				float width = size.width;
				float height = size.height;
				
				CGRect bounds = AbsoluteLayout.getLayoutRect(view);
				AbsoluteLayout.setFrameDp(view, width - bounds.width, (height - bounds.height) / 2.0f, bounds.width, bounds.height).setGravity(33);
				addView(view);
			}
			
			if (rightButton != null)
				removeView(rightButton);
			rightButton = view;
		}
	}
}
