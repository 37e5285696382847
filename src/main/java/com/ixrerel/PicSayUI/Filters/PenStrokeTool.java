/*
 * Starts a brush stroke on touch-down. hitTest ranks move events higher for stylus or eraser
 * tools, and attach records a weakly held SnapshotSource and looks up optional pen-event methods
 * by reflection. onTouchStart picks the brush step for the tool type, sets the stroke builder's
 * point budget and records the first point in a new StrokeAction.
 */
package com.ixrerel.PicSayUI.Filters;

import android.view.MotionEvent;

import app.view.PlatformCompat;
import app.core.ReflectBase;

import com.ixrerel.PicSay.Action.StrokeAction;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.HistoryReader;

import IxraRio.CGPoint;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public abstract class PenStrokeTool extends HistoryReader
{
	HistoryDocument canvas;
	
	/**
	 * Held weakly so the tool does not keep its owner alive; getOwner returns null once the owner
	 * is collected.
	 */
	protected WeakReference<SnapshotSource> ownerRef;

	int strokeMode;

	int remainingPoints;
	int pointIndex;

	long downTime;
	BaseAction stroke;
	
	float stepSize;
	BrushSettings effect;
    
	boolean usesPressure = true;
	
	// HTC pen API, looked up by reflection
	Method isPenEventMethod;
	Method penButtonMethod;
	
	ExtendedStroke strokeBuilder = new ExtendedStroke();
	
	/**
	 * Returns -1 for anything but a move, -0.25 for a finger move and -0.5 for a stylus, eraser or
	 * pen event; a failing reflective call keeps -0.25.
	 */
	@Override
	public float hitTest(PanZoomListener listener, float diameterZoom,float scale,float angle,int state) {
		boolean hasPressure = state == MotionEvent.ACTION_MOVE;
		float result = -1;
		
		if (hasPressure) {
			result = -0.25f;
			MotionEvent event = listener.getCurrentEvent();
			int toolType = PlatformCompat.instance.getToolType(event, 0);
			if (toolType == MotionEvent.TOOL_TYPE_STYLUS || toolType == MotionEvent.TOOL_TYPE_ERASER)
				result = -0.5f;
			else {
				if (isPenEventMethod != null) {
					try {
					boolean isPen = (Boolean) isPenEventMethod.invoke(null, event);
					if (isPen)
						result = -0.5f;
					} catch (Exception ex) {
					}
				}
			}
		}
		return result;
	}
	
	public SnapshotSource getOwner() {
		return this.ownerRef.get();
	}
	
	public BrushSettings getEffectAt(int index) {
		return getOwner().stepAt(index);
	}
	
	public PenStrokeTool attach(SnapshotSource tool,HistoryDocument canvas) {
		ownerRef = new WeakReference<SnapshotSource>(tool);
		this.canvas = canvas;
		
		// cache reflected method
		try {
			// If the class or methods are absent, the fields stay null and the pen checks are
			// skipped.
			Class cls = Class.forName("com.htc.pen.PenEvent");
			isPenEventMethod = ReflectBase.findMethod(cls, "isPenEvent", new Class[] {MotionEvent.class});
			penButtonMethod = ReflectBase.findMethod(cls, "PenButton", new Class[] {MotionEvent.class});
		} catch (Exception ex) {
		}

		
		return this;
	}

	@Override
	public boolean onTouchStart(PanZoomListener listener) {
		boolean isHandled = false;
		final MotionEvent event = listener.getCurrentEvent();
		// Despite its name, this holds the tool type of the first pointer, which selects the brush
		// step; a pen event whose button value is 42 selects step 4 instead.
		int pointerCount = PlatformCompat.instance.getToolType(event,0);
		if (penButtonMethod != null) {
			try {
				if( (Boolean) isPenEventMethod.invoke(null,event)
						&& ((Number) penButtonMethod.invoke(null,event)).intValue() == 42) {
					pointerCount = 4;
				}
			} catch (Exception ex) {
			}
		}
	 
		final BrushSettings frame = getEffectAt(pointerCount);
		if (frame != null) {
			CGPoint p = listener.getTouchPoint();
			p = listener.toContentPoint(p.x, p.y);
			
			downTime = event.getDownTime();
			
			int mode;
			// Either flag in 0x300 selects mode 5, whose bit 4 makes the first point use the event
			// pressure; mode 1 uses 1.0.
			if ((frame.flags & 0x300) != 0) {
				mode = 5;
			}
			else
				mode = 1;
			
			int indexPack =  strokeBuilder.computeIndex(mode, 1.0f/listener.getScale());
			
			// The low 16 bits give the values a point takes. The high 16 bits are subtracted from
			// the capacity; for example, 0x00030005 gives 5 a point and capacity - 3 remaining.
			int availablePoints = 0xffff & indexPack;
			int remainingInstructions = strokeBuilder.capacity - (indexPack>>>16);
			
			this.pointIndex = availablePoints;
			this.remainingPoints = remainingInstructions;
			this.strokeMode = mode;
			
			float pressure = 1.0f;
			if ((mode & 4) != 0) {
				pressure = event.getPressure();
			}
			
			if (PEStroke.addPoint(strokeBuilder.handle, 
						p.x, p.y,
						pressure, 0)) {
				// The first point's cost comes off the budget only when the builder accepted the
				// point.
				this.remainingPoints -= availablePoints;
			}
			
			this.stroke = new StrokeAction().setStroke(strokeBuilder);
			
			effect = frame;
			usesPressure = (frame.flags & 0x400) != 0;
			
			// Pressure brushes step by one screen pixel in content units, so 0.5 at zoom 2; other
			// brushes use a fixed 5.
			stepSize = usesPressure ? 1.0f/listener.getScale() : 5.0f;
			
			isHandled = true;
		}
		
		// False when the owner has no brush for this tool, which leaves the touch unhandled.
		return isHandled;
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}
	
}
