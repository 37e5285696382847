/*
 * Zooms a PanZoomListener by a fixed factor while held: one step on touch down, then repeated
 * steps until release or until the zoom reaches a limit. A factor above 1 shows the zoom-in icon.
 */
package com.ixrerel.PicSayUI;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;

import com.ixrerel.picsayfree.R;
import com.ixrerel.widget.LabeledButton;
import com.ixrerel.widget.PanZoomListener;

import IxraRio.CGPoint;

public class ZoomButton extends LabeledButton
{
	final PanZoomListener canvas;
	final float targetScale;
	int repeatDelay;
	boolean zoomChanged;
	boolean touchActive;
	
	public ZoomButton(Context context, PanZoomListener documentView, float scaleFactor, float scale)
	{
		super(context, false, (scaleFactor > 1) ? R.raw.zoom_in : R.raw.zoom_out, Gravity.CENTER, 0, scale, 44);
		targetScale= scaleFactor;
		canvas= documentView;
		
		this.setClickable(true);
	}
	
	final Runnable zoomRunnable= new Runnable()
	{
		@Override
		public void run()
		{
			zoomStep();
		}
	};
	
	private void zoomStep()
	{
		float scale= canvas.getScale();
		float zoom= scale * this.targetScale;
		
		// Clamping means a step taken at a limit changes nothing, which also ends the repeat
		// chain.
		if (zoom > canvas.maxZoom)
		{
			zoom= canvas.maxZoom;
		}
		else if (zoom < canvas.minZoom)
		{
			zoom= canvas.minZoom;
		}
		
		if (zoom != scale)
		{
			zoomChanged= true;
			CGPoint center= canvas.zoomControls.tempBounds;
			CGPoint ul= canvas.zoomControls.bounds;
			// The pan is bounds minus tempBounds times the new zoom; for example, tempBounds.x 50,
			// bounds.x 100 and zoom 2 give dx 0.
			float dx= -(center.x * zoom - ul.x);
			float dy= -(center.y * zoom - ul.y);
			
			canvas.setZoomAndPan(zoom, dx, dy, false);
			
			if (this.repeatDelay >= 0)
			{
				// The delay starts at 350 ms and shrinks by 50 per step down to 75: 300, 250, 200,
				// 150, 100, 75, 75.
				this.repeatDelay-= 50;
				if (this.repeatDelay < 75) this.repeatDelay= 75;
				
				this.postDelayed(zoomRunnable, this.repeatDelay);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		final int action= event.getAction();
		
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
		{
			if (this.isEnabled())
			{
				this.touchActive= true;
				this.zoomChanged= false;
				this.repeatDelay= 350;
				zoomStep();
				
				this.setPressed(true);
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		{
			if (touchActive)
			{
				this.touchActive= false;
				this.setPressed(false);
				
				// Cancels any pending repeat so zooming stops on release.
				this.removeCallbacks(zoomRunnable);
				
				if (zoomChanged)
				{
				}
			}
			break;
		}
		case MotionEvent.ACTION_MOVE:
		{
			break;
		}
		}
		// Every event is consumed, even while the button is disabled.
		return true;
	}
}
