/*
 * Horizontal slider whose value, between minimum and maximum, maps linearly to the thumb's centre
 * between trackStart and the width minus trackStart. Touches move the thumb and value directly,
 * calling onDrag if continuous and onRelease when a drag that changed the value ends; setValue and
 * the range setters reposition through updateThumbPosition and call no listener. Any valueLink
 * follows each value change, and an optional shader paints the track rectangle.
 */
package com.ixrerel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.ixrerel.PicSayUI.StepButton;
import app.view.AbsoluteLayout;
import app.view.Scale;

public class Slider extends AbsoluteLayout implements MenuPanel
{
	public static interface SliderListener
	{
		public void onDrag( View view, float value );
		public void onRelease( View view, float value );
	}
	
	View					thumbView;
	/**
	 * moved records whether the current drag changed the value and gates onRelease.
	 */
	boolean					moved, dragging;
	public boolean          continuous = true;
	/**
	 * In this class increment only sets the step of StepButton children.
	 */
	public float			value, minimum, maximum = 1, increment = 0.01f;
	protected int			trackStart, trackTop;
	Paint					paint;
	Rect					bounds;
	MenuPanel			valueLink;
	private	SliderListener		listener;
	
	public Slider( Context context )
	{
		super( context );
		
		setClickable( true );
		setWillNotDraw( false );
	}

	@Override
	public void distributeExtraSpace( int width, int height, int x, int y )
	{
		super.distributeExtraSpace( width, height, x, y );
		
		if ( bounds != null )
			bounds.set( trackStart, trackTop, width - trackStart, height - trackTop );
		
		updateThumbPosition();
	}
	
	public View getThumbView()
	{
		return thumbView;
	}

	/**
	 * Built lazily from the layout params, which must be set by then; distributeExtraSpace
	 * refreshes it later.
	 */
	public Rect getBounds()
	{
		if ( bounds == null )
		{
			final ViewGroup.LayoutParams lp = getLayoutParams();
			bounds = new Rect( trackStart, trackTop, lp.width - trackStart, lp.height - trackTop );
		}

		return bounds;
	}

	/**
	 * trackStart 20, width 220, range 0 to 1 and value 0.25 give a centre of 20 + 180 * 0.25 = 65;
	 * the thumb's left edge is 65 minus half its width.
	 */
	void updateThumbPosition()
	{
		View thumb = this.thumbView;
		
		if ( thumb != null )
		{
			int start = trackStart;
			int end = getLayoutParams().width - start;
			
			int xpos = Math.round( start + ( end - start ) * ( ( value - minimum ) / ( maximum - minimum ) ) );
			AbsoluteLayoutParams lp = (AbsoluteLayoutParams) thumb.getLayoutParams();
			
			lp.x = xpos - lp.width / 2;
			thumb.setLayoutParams( lp );
		}
	}
	
	public SliderListener getListener()
	{
		return listener;
	}
	
	@Override
	protected void onDraw( Canvas canvas )
	{
		if ( paint != null )
			canvas.drawRect( getBounds(), paint );
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		float x = event.getX(), y = event.getY();
		
		int action = event.getAction();
		
		// DOWN falls through to the drag code, so a tap alone sets the value; UP and CANCEL clear
		// dragging first, so their position isn't applied.
		if ( action != MotionEvent.ACTION_MOVE )
		{
			if ( action == MotionEvent.ACTION_DOWN )
			{
				dragging = true;
				moved = false;
			}
			else if ( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL )
			{
				dragging = false;
				
				if ( moved )
				{
					final SliderListener listener = getListener();
					
					if ( listener != null )
						listener.onRelease( this, value );
				}
			}
		}
		
		if ( dragging )
		{
			int start = trackStart;
			int end = getWidth() - start;
			
			int xpos = (int) x;
			
			if ( xpos < start )
				xpos = start;
			else if ( xpos > end )
				xpos = end;
			
			// With the touch clamped to the track, start 20, width 220 and x 110 give 90 / 180 of
			// the range, 0.5 for 0 to 1; the value isn't snapped to increment.
			float range = maximum - minimum;
			
			float pos = (float) ( xpos - start ) / (float) ( end - start ) * range;
			float value = minimum + pos;
			
			if ( value != this.value )
			{
				this.value = value;
				this.moved = true;
			
				View thumb = this.thumbView;
				
				if ( thumb != null )
				{
					AbsoluteLayoutParams lp = (AbsoluteLayoutParams) thumb.getLayoutParams();
					AbsoluteLayout.setX( thumb, xpos - lp.width / 2 );
					
					invalidate();
				}
				
				if ( continuous )
				{
					final SliderListener listener = getListener();
					
					if ( listener != null )
						listener.onDrag( this, value );
				}
				
				if ( valueLink != null )
					valueLink.setValue( value );
			}			
		}
		
		// Always consumes the event, so the slider receives the rest of the gesture.
		return true;
	}
	
	public void setContentShader( Shader shader )
	{
		if ( paint == null )
		{
			paint = new Paint();
			setWillNotDraw( false );
		}
		
		paint.setShader( shader );
		invalidate();
	}

	public void setContinuous( boolean continuous )
	{
		this.continuous = continuous;
	}

	public void setDelegate( SliderListener listener )
	{
		if ( getListener() != listener )
			this.listener = listener;
	}

	public void setIncrement( float value )
	{
		if ( value != increment )
		{
			increment = value;
			
			int n = getChildCount();

			for ( int i = 0; i < n; i += 1 )
			{
				View child = getChildAt( i );
				
				if ( child instanceof StepButton )
				{
					StepButton stepButton = (StepButton) child;
					float step = stepButton.step;
					
					// Only the magnitude changes: a positive step becomes value, any other becomes
					// -value.
					if ( step > 0 )
						step = value;
					else
						step = -value;

					stepButton.step = step;
				}
			}
		}
	}

	public void setMaximumValue( float value )
	{
		if ( value != maximum )
		{
			maximum = value;
			updateThumbPosition();
		}
	}
	
	public void setMinimumValue( float value )
	{
		if ( value != minimum )
		{
			minimum = value;
			updateThumbPosition();
		}
	}
	
	/**
	 * Takes effect at the next thumb or bounds update; bounds already built are reset only in
	 * distributeExtraSpace.
	 */
	public void setSidePadding( float value )
	{
		int padding = Math.round( Scale.scale * value );
		trackStart = padding + getPaddingLeft();
	}
	
	public void setThumbView( View view )
	{
		if ( view != thumbView )
		{
			if ( thumbView != null )
				removeView( thumbView );
			
			thumbView = view;
			
			if ( view != null )
			{
				// Size comes from the view's layout params, else its background's minimum size,
				// else 44 by 44; it is centred above the bottom padding, so height 60 and thumb 44
				// give top 8.
				int width = 44;
				int height = 44;
				
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				
				if ( lp != null )
				{
					width = lp.width;
					height = lp.height;
				}
				else
				{
					Drawable d = view.getBackground();
					
					if ( d != null )
					{
						width = d.getMinimumWidth();
						height = d.getMinimumHeight();
					}
				}
				
				int h = getLayoutParams().height - getPaddingBottom();			
				int top = ( h - height ) / 2;
				AbsoluteLayout.setFrame( view, 0, top, width, height );
				addView( view );			
				
				updateThumbPosition();
			}
		}
	}

	/**
	 * Moves the thumb and updates valueLink, but calls no SliderListener.
	 */
	@Override
	public void setValue( float value )
	{
		if ( value != this.value )
		{
			this.value = value;
			updateThumbPosition();
			
			if ( valueLink != null )
				valueLink.setValue( value );			
		}
	}
	
	/**
	 * Pushes the current value to the new link at once so it starts in step.
	 */
	public void setValueLink( MenuPanel delegate )
	{
		valueLink = delegate;
		
		if ( valueLink != null )
			valueLink.setValue( value );
	}
}
