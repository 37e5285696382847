/*
 * Lets a plain view open a panel through a PanelOpener on touch down, on a downward swipe or on a
 * long press. It then relays the rest of the gesture to that panel once the finger has left the
 * touch slop. Bits of touchFlags carry the gesture state between events, and ACTION_DOWN resets
 * them.
 */
package com.ixrerel.PicSayUI;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.view.Scale;

import com.ixrerel.widget.Popover;
import com.ixrerel.widget.ScreenStack;

/**
 * View that hands a downward swipe or a long press to a panel opener and
 * forwards the following touch events to the opened panel.
 */
public class PanelOpenerView extends View
{
	// bit 1: may open on touch down, bit 2: touch handled, bit 4: moved past the touch slop
	protected int touchFlags= 1;
	
	View openedPanel;
	PanelTouchView.PanelOpener panelListener;
	
	private int touchSlop;
	private int swipeThreshold;
	int downX;
	int downY;
	
	public PanelOpenerView(Context context)
	{
		super(context);
		
		ViewConfiguration config= ViewConfiguration.get(context);
		touchSlop= config.getScaledTouchSlop();
		// 30 scaled units, for example 60 pixels at scale 2.
		swipeThreshold= Math.round(30 * Scale.scale);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		final int action= event.getAction();
		// Default handling runs first so that long presses still reach longClickListener.
		boolean result= super.onTouchEvent(event);
		
		if (action == MotionEvent.ACTION_MOVE)
		{
			if (panelListener != null && (touchFlags & 2) == 0)
			{
				int x= (int)event.getX(), y= (int)event.getY();
				int dx= x - downX, dy= y - downY;
				
				// a downward swipe with little sideways motion opens the panel
				if (dy >= swipeThreshold && Math.abs(dx) <= touchSlop)
				{
					View view= panelListener.getOpenerView(this, action);
					// An opener that returns this view leaves nothing to relay, but bit 2 still
					// stops a second open in the same gesture.
					openedPanel= view != this ? view : null;
					touchFlags|= 2;
					// The slop check below then measures from where the swipe opened the panel.
					downX=(int)x;
					downY= y;
				}
			}
		}
		else if (action == MotionEvent.ACTION_DOWN)
		{
			downX=(int)event.getX();
			downY=(int)event.getY();
			touchFlags&= ~2;
			touchFlags&= ~4;
			openedPanel= null;
			
			if (isEnabled() && panelListener != null)
			{
				Popover popover= ScreenStack.findPopover(this);
				// A popover already tagged with this view counts as handled, so touching again
				// does not reopen it.
				if (popover != null && popover.getTag() == this)
				{
					touchFlags|= 2;
				}
				
				if ((touchFlags & 2) == 0 && (touchFlags & 1) != 0)
				{
					View view= panelListener.getOpenerView(this, action);
					if (view != this)
					{
						openedPanel= view;
						touchFlags|= 2;
					}
				}
			}
		}
		
		if (openedPanel != null)
		{
			if ((touchFlags & 4) == 0)
			{
				int x= (int)event.getX(), y= (int)event.getY();
				int dx= x - downX, dy= y - downY;
				
				// Squared distances avoid a square root. With a slop of 8, a move of (5, 6) gives
				// 61 and keeps waiting, while (5, 7) gives 74 and starts relaying.
				int ds= dx*dx + dy*dy, dsw= touchSlop * touchSlop;
				if (ds >= dsw)
				{
					touchFlags|= 4;
				}
			}
			
			if ((touchFlags & 4) != 0)
			{
				int[] location= {0, 0};
				
				getLocationInWindow(location);
				// The offset moves the event from this view's window position into the panel's
				// coordinates and is undone after dispatch.
				int dx= location[0], dy= location[1];
				
				openedPanel.getLocationInWindow(location);
				dx-= location[0];
				dy-= location[1];
				
				event.offsetLocation(dx, dy);
				openedPanel.dispatchTouchEvent(event);
				event.offsetLocation(-dx, -dy);
			}
		}
		
		return result;
	}
	
	OnLongClickListener longClickListener= new OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			if (panelListener != null  &&  (touchFlags & 2) == 0)
			{
				openedPanel=
					panelListener.getOpenerView(v, 6);
				touchFlags|= 2;
				return true;
			}
			
			return false;
		}
	};
	
	public void setPanelOpenerListener(PanelTouchView.PanelOpener listener)
	{
		// Passing null keeps the long-click listener attached, but it then returns false.
		if (panelListener != listener)
		{
			panelListener= listener;
			
			if (listener != null)
			{
				this.setOnLongClickListener(longClickListener);
			}
		}
	}
}
