/*
 * Records a brush stroke on the shared history canvas, building on the inherited pen-stroke state
 * (strokeBuilder, remainingPoints, downTime, stroke, effect, stepSize). Each touch move appends a
 * point to the native stroke, with the time since the previous event and, in pressure mode, the
 * touch pressure. When the gesture is not a single tap, it also pushes a live preview into the
 * FilterRenderer. A release after multitouch either clears that preview or commits the stroke, and
 * a long press always commits. commitStroke records any brush and scale changes plus the stroke
 * itself as one group between resetAndStart and resetAndStop.
 */
package com.ixrerel.PicSayUI.Filters;

import android.view.MotionEvent;

import com.ixrerel.PicSay.Action.ProxyHolder;
import com.ixrerel.PicSay.Action.SetBrushAction;
import com.ixrerel.PicSay.Action.SetBrushScaleAction;
import com.ixrerel.PicSay.Action.StrokeAction;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.VersionStamp;
import com.ixrerel.widget.PanZoomListener;

import IxraRio.CGPoint;

public class BrushStrokeTool extends PenStrokeTool
{

	@Override
	public boolean onTouchMove(final PanZoomListener listener, boolean isSingleTapGesture)
    {
    	final HistoryDocument canvas = this.canvas;
    	
    	// Copy the stroke builder when it has run out of room.
    	ExtendedStroke extStroke = strokeBuilder;
    	if (remainingPoints < pointIndex)
    	{
			extStroke = new ExtendedStroke(extStroke);
			((StrokeAction)stroke).stroke = extStroke;
			// The point budget grows by the gap between the copy's capacity and the old builder's
			// capacity; the new builder must be stored after this, because the sum reads the old
			// one.
			remainingPoints += (extStroke.capacity - strokeBuilder.capacity);
			strokeBuilder = extStroke;
    	}

    	// Add the touch point to the stroke.
    	CGPoint adapted = listener.getTouchPoint();
    	CGPoint content = listener.toContentPoint(adapted.x, adapted.y);
    	MotionEvent event = listener.getCurrentEvent();
    	long eventTime = event.getEventTime();
    	// Milliseconds since the previous move, not since touch-down, because downTime is moved
    	// forward on every call below.
    	int time = (int)(eventTime - downTime);
    	float force = 1f;
    	// Pressure-sensitive stroke mode
    	if ((strokeMode & 4) != 0)
    	{
    		// Only when bit 4 of strokeMode is set; in every other mode each point gets force 1.
    		force = event.getPressure();
    	}
    	
    	if (PEStroke.addPoint(extStroke.handle, content.x, content.y, force, time))
    	{
    		// The budget drops only when addPoint reports true, so a point the native stroke
    		// rejects costs nothing.
    		remainingPoints -= pointIndex;
    	}

    	downTime = eventTime;
    	
        
        // Update the stroke UI
        if (!isSingleTapGesture)
        {
        	FilterRenderer renderer = (FilterRenderer)listener.getZoomListener();
        	FilterRenderer.RenderState state = renderer.advance();
            // On the first preview frame the renderer gets a copy of the canvas, the stroke, the
            // brush and the scale, plus a version one past the proxy stamp (an empty stamp counts
            // as 0, giving 1); later frames only refresh the timestamp.
            if (state.action == null)
            {
                // Hide the current content
            	state.history.copyFrom(canvas);

                // Stuff in the current stroke to the renderer
                VersionStamp stamp = ((ProxyHolder)canvas).getProxy().getStamp();
                int number = VersionStamp.isEmpty(stamp) ? 0 : stamp.getNumber();
                state.strokeVersion.set(number + 1, VersionStamp.now());
                state.action = stroke;
                state.setBrush(effect);
                state.strokeScale = stepSize;
            }
            else 
            {
            	state.strokeVersion.setLong(VersionStamp.now());
            }
            
            // Closes the update opened by advance(); the two calls must stay paired.
            renderer.endUpdate();
        }
        
        return true;
    }
	
	@Override
	public boolean onTouchEnd(PanZoomListener listener, boolean afterMultitouch, boolean clear)
	{
		// Without a prior multitouch the release changes nothing and still reports the event as
		// handled.
		if (afterMultitouch)
		{
			if (stroke != null)
			{
				if (clear)
				{
					// Remove the stroke preview.
					FilterRenderer renderer = (FilterRenderer)listener.getZoomListener();
					// Advances the renderer only while a preview is actually shown, so an
					// already-empty preview gets no update.
					if (renderer.current().action != null)
					{
						FilterRenderer.RenderState state = renderer.advance();
						state.action = null;
						state.setBrush((BrushSettings)null);
						renderer.endUpdate();
					}
				}
				else
				{
					commitStroke(listener);
				}
			}
		}

		return true;
	}
	
	
	@Override
	public boolean onLongPress(PanZoomListener controller)
	{
		if (stroke != null)
		{
			commitStroke(controller);
		}

		return true;
	}
	
	
	/**
	 * Perform the commit operation on the current stroke.
	 * @param controller
	 */
	void commitStroke(PanZoomListener controller) 
	{
		// Commit our changes.
		StrokeAction strokeAction = (StrokeAction)stroke;
		// Freezes the builder's points into the stroke that goes into history.
		strokeAction.stroke = strokeBuilder.asStroke();
		
		// Canvas to work on
		HistoryDocument canvas = this.canvas;
		canvas.resetAndStart();

		
		float stepSize;
		BrushSettings brushSettings;

		// If the renderer shows a stroke preview, use its brush and scale.
		FilterRenderer.RenderState state = ((FilterRenderer)controller.getZoomListener()).current();
		// While a preview is shown, its brush, scale and version stamp are used, so the committed
		// stroke matches what was drawn on screen.
		if (state.action != null)
		{
			brushSettings = state.brush;
			stepSize = state.strokeScale;
			canvas.setStamp(state.strokeVersion.getTimestamp(), false);
		}
		else
		{
			brushSettings = effect;
			stepSize = this.stepSize;
		}

		BrushFilter page = ((PaintHistoryController)canvas).renderState;

		// Brush and scale changes are recorded only when they differ from the page's current
		// state, so repeated strokes with unchanged settings add just the stroke.
		if (!brushSettings.sameAs(page.getEffect()))
		{
			canvas.addChange(new SetBrushAction().setBrush(brushSettings));
		}
		if (stepSize != page.getStrength())
		{
			canvas.addChange(new SetBrushScaleAction().setScale(stepSize));
		}

		// Compute the stroke bounds.
		float[] bounds = new float[5];
		// render is called with a null second argument; the first four entries it writes into
		// bounds become the stroke's left, top, right and bottom.
		brushSettings.render(strokeAction.getStroke(), null, stepSize, bounds);
		strokeAction.left = bounds[0];
		strokeAction.top = bounds[1];
		strokeAction.right = bounds[2];
		strokeAction.bottom = bounds[3];

		canvas.addChange(strokeAction);
		// Closes the group opened by resetAndStart, so the brush, scale and stroke changes form
		// one history step.
		canvas.resetAndStop();
	}

}
