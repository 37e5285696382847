/*
 * A floating panel that stacks a zoom-in button above a zoom-out button, both reporting to the
 * given pan-zoom listener, and slides in and out horizontally. The constructor sizes the panel
 * from the zoom-in button's size, so the panel is controlSize wide and two button heights tall.
 * show and hide animate for 250 ms and then set visibility. The panel consumes every touch that
 * reaches it, so taps on its gaps do nothing.
 */
package com.ixrerel.PicSayUI;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import app.view.AbsoluteLayout;
import app.view.Graphics;
import app.view.Scale;
import com.ixrerel.picsayfree.R;
import com.ixrerel.widget.PanZoomListener;
import IxraRio.CGPoint;
import IxraRio.CGSize;

public class ZoomPanel extends AbsoluteLayout
{
	private final ZoomButton zoomIn;
	private final ZoomButton zoomOut;

	public final CGPoint bounds = new CGPoint();
	public final CGPoint tempBounds = new CGPoint();

	private final boolean mirrored;
	
	public ZoomPanel(PanZoomListener zoomListener, Context context, boolean mirrored)
	{
		super(context);
		
		setFocusable(false);
		
		this.mirrored = mirrored;
		
		final float controlSize = Graphics.baseSize;
		
		Drawable bd = context.getResources().getDrawable(R.drawable.floating_history_button);
		int bdinset;
		// The background is inset horizontally by 4 dp on large screens or 2 dp otherwise,
		// converted to pixels by the scale.
		bd = new InsetDrawable(bd, bdinset = Math.round((Graphics.isLargeScreen?4:2)*Scale.scale), 0, bdinset, 0);
		setBackgroundDrawable(bd);
		
		zoomIn = new ZoomButton(context, zoomListener, 1.05f, controlSize);
		CGSize size = AbsoluteLayout.getSize(zoomIn);
		float width = size.width;
		float height = size.height;
		AbsoluteLayout.setFrameDp(zoomIn, 0, 0, width, height);
		addView(zoomIn);
		
		// 0.952381 is the reciprocal of 1.05, so one zoom-out step undoes one zoom-in step.
		zoomOut = new ZoomButton(context, zoomListener, 0.952381f, controlSize);
		AbsoluteLayout.setFrameDp(zoomOut, 0, height, width, height);
		addView(zoomOut);
		
		AbsoluteLayout.setFrameDp(this, 0, 0, controlSize, height*2);
	}
	
	// Slides the panel horizontally; the direction is reversed unless mirrored.
	private void slide(int visibility, float toXDelta, float fromXDelta)
	{
		if (!mirrored)
		{
			// When unmirrored, show starts from -1 of the panel's width instead of +1, so the
			// panel enters from the other side.
			toXDelta = -toXDelta;
			fromXDelta = -fromXDelta;
		}
		
		TranslateAnimation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXDelta, Animation.RELATIVE_TO_SELF, toXDelta, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		a.setDuration(250);
		startAnimation(a);
		
		setVisibility(visibility);
	}
	
	public void show()
	{
		slide(View.VISIBLE, 0, 1);
	}
	
	public void hide()
	{
		slide(View.GONE, 1, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return true;
	}

	public void setIsZoomInEnabled(boolean enable)
	{
		zoomIn.setEnabled(enable);
	}

	public void setIsZoomOutEnabled(boolean enable)
	{
		zoomOut.setEnabled(enable);
	}

}
