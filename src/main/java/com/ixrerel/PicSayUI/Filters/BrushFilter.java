/*
 * A history document that renders strokes for the layer it owns. obtainProxy keeps a stroke buffer
 * sized and placed like the owner layer, and the buffer's owner is a StrokeState that records
 * which stroke last drew and what area is dirty. applyStroke renders into that buffer and either
 * grows the filter's dirty rect or, when erasing, blends the brush color into the target through
 * it. setOwner remembers the previous owner proxy so that reuseProxy can hand it back for the next
 * render.
 */
package com.ixrerel.PicSayUI.Filters;

import IxraRio.CGRect;

import app.core.ReflectBase;

import com.ixrerel.PicSay.Action.StrokeAction;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.TimImageProxy;

public class BrushFilter extends HistoryDocument
{
	/**
	 * Stroke buffer made by obtainProxy; it is dropped by setOwner(null) or by a size change.
	 */
	private TimImageProxy cachedProxy;
	public final CGRect   dirtyRect = new CGRect();
	private final float   strokeParams[] = new float[5];
	/**
	 * Previous owner proxy, saved by setOwner when ownership moves to another item.
	 */
	private TimImageProxy activeProxy;
	
	/**
	 * Returns the saved proxy, cleared with reset2, when it is exactly w by h. A different size
	 * resets and forgets it and returns null, so the caller creates a new proxy.
	 */
	public TimImageProxy reuseProxy(float w,float h) {
		TimImageProxy proxy = activeProxy;
		if (proxy!= null) {
			if (proxy.width == w && proxy.height == h) {
				proxy.reset2();
			}
			else {
				proxy.reset();
				proxy = activeProxy = null;
			}
			
		}
	
		return proxy;
	}
	
	public void applyStroke(StrokeAction action,BrushSettings settings,float strength,boolean isErasing) {
		LayoutItem activeCopy = obtainProxy();
		
		if (activeCopy!= null) {
			
			Object owner = activeCopy.getOwner();

			// if its for something else, flush the region before changing it
			if (owner instanceof StrokeState) {
				StrokeState state = (StrokeState)owner;
				// A different stroke first clears the area the last stroke left dirty in the
				// shared buffer.
				if (state.stroke != action) {
					state.flush(activeCopy);
					state.stroke = action;
				}
			}
			
			PEStroke strokeId= action.getStroke();
			float[] params = strokeParams;
			// render fills params; entries 0 to 3 are read below as a rectangle in buffer pixels.
			settings.render(strokeId,activeCopy,strength,params);
			if (isErasing) {
				dirtyRect.unionWith(action.left, action.top, action.right, action.bottom);
				
				LayoutItem targetLayer = getTargetLayer();
				
				TimImageProxy mask;
				if (targetLayer instanceof TimImageProxy) {
					mask = (TimImageProxy) targetLayer;
				}
				else
					mask = null;

				// blend the brush color into the target layer through the stroke mask
				if (mask!= null) {
					TimImageProxy.blend_withColor_maskImageProxy(mask.nativeHandle, 0, 
						settings.color, ((TimImageProxy) activeCopy).nativeHandle);
				}
			}
			else {
				CGRect rc = activeCopy.bounds;
				float scaleInv = 1/activeCopy.scale;
				// Maps buffer pixels back to content space: with bounds.x 10, scale 2 and
				// params[0] 40, the left edge is 10 + 40 × 0.5 = 30.
				dirtyRect.unionWith(rc.x+params[0]*scaleInv, rc.y+params[1]*scaleInv, params[2]*scaleInv, params[3]*scaleInv);
			}
		}
	}
	
	/**
	 * When ownership moves from a TimImageProxy with a nonzero native handle to a different item,
	 * that proxy is kept for reuseProxy. Passing null releases the stroke buffer instead.
	 */
	@Override
	public void setOwner(Object item) {
		if (item!= null) {
			Object owner = getOwner();
			if (owner != null) {
				if ( item != owner && owner instanceof TimImageProxy) {
					TimImageProxy lastOwner = (TimImageProxy) owner;
					if (lastOwner.nativeHandle != 0)
						this.activeProxy = lastOwner;
				}
			}
		}
		else {
			if (cachedProxy != null)
				cachedProxy.reset();
			cachedProxy = null;
		}
		
		
		super.setOwner(item);
	}
	
	@Override
	public boolean canSkip() {
		return false;
	}
	
	public static class StrokeState extends ReflectBase {
		public StrokeAction stroke;
		int availablePoints;
		
		final public CGRect dirtyRect = new CGRect();
		float opacity;
		public void reset() {
			dirtyRect.copyFrom(CGRect.NULL);
			stroke = null;
			availablePoints = 0;
			opacity = 0;
		}
		
		public void flush(LayoutItem activeCopy) {

			if (!CGRect.isNull(dirtyRect)) {
				// Rounds the dirty rect outward and clamps it to the buffer. For example, x -0.5
				// with width 3.2 gives x0 0 and x1 3, so three columns are filled with color 0.
				float x0 = (float) Math.floor(dirtyRect.x);
				if (x0 < 0)x0 = 0;
				
				float y0 = (float) Math.floor(dirtyRect.y);
				if (y0 < 0)y0 = 0;
				
				float x1 = (float) Math.ceil(dirtyRect.x + dirtyRect.width );
				if (x1 > activeCopy.width)x1 = activeCopy.width;
				
				float y1 = (float) Math.ceil(dirtyRect.y + dirtyRect.height );
				if (y1 > activeCopy.height)y1 = activeCopy.height;
				
				int w = (int) (x1 - x0);
				int h = (int) (y1 - y0);
				if (w > 0 && h > 0)
					TimImageProxy.fillWithColor( ((TimImageProxy)activeCopy).nativeHandle, 
							0, 
							(int) x0,
							(int) y0,
							w, 
							h);
				dirtyRect.copyFrom(CGRect.NULL);
			}
			stroke = null;
			availablePoints = 0;
			opacity = 0;
		}
		
	}
	
	public TimImageProxy obtainProxy() {
		Object owner = getOwner();
		
		TimImageProxy back = null;
		if (owner instanceof LayoutItem) {
			LayoutItem targetLayer = (LayoutItem) owner;
			float w = targetLayer.width;
			float h = targetLayer.height;
			
			back = this.cachedProxy;
			if (back !=null && !back.sameSize(w, h)) {
				back.reset();
				back = null;
				this.cachedProxy = null;
			}
			// A new buffer, or one whose scale or bounds differ from the target's, is reconfigured
			// and marked fully dirty so the next flush clears all of it.
			boolean needFullConfigure = false;
			if (back == null) {
				back = TimImageProxy.create(w, h, 1);
				StrokeState state = new StrokeState();
				back.setOwner(state);
				this.cachedProxy = back;
				needFullConfigure = true;
			}
			else {
				if (!back.sameScaleAndBounds(targetLayer.scale, targetLayer.bounds))
					needFullConfigure = true;
			}
			
			if (needFullConfigure) {
				back.setScaleAndBounds(targetLayer.scale, targetLayer.bounds);
				StrokeState state = (StrokeState) back.getOwner();
				state.reset();
				state.dirtyRect.set(0, 0, w, h);
			}
		}
		// When the owner is not a LayoutItem, this returns whatever buffer is still cached.
		return this.cachedProxy;
	}
	
	public LayoutItem getTargetLayer() {
		return  (LayoutItem)getOwner();
	}
	
	/**
	 * Follows the owner chain: this filter's owner is a layer, and that layer's owner is its
	 * FilterSettings.
	 */
	public FilterSettings getSettings() {
		return (FilterSettings) ((LayoutItem)getOwner()).getOwner();
	}
	
	public BrushSettings getEffect() {
		return getSettings().getEffect();
	}
	
	public float getStrength() {
		return getSettings().getStrength();
	}
	
	LayoutItem peekProxy() {
		return cachedProxy;
	}
}
