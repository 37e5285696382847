/*
 * Base class for every filter. Its defaults make a filter inactive, non-interactive, not an
 * overlay and without a native object, and merge reports no difference. Subclasses supply a type
 * code and a reset.
 */
package com.ixrerel.PicSay.Filters;

import android.graphics.Canvas;

import app.core.ReflectBase;
import app.core.ReflectiveBundle;
import com.ixrerel.Shared.HistoryDocument;

public abstract class FilterBase extends ReflectiveBundle {
	public boolean isOverlay() { return false; }
	
	public Object _nativeObject(int handle, float amount) {
		return null;
	}
	
	public float getEffectiveAmount() {
		return 0;
	}
	
	public void drawOverlay(Canvas canvas, float width, float height) { }

	public boolean merge(FilterBase blend, boolean merge) {
		return true;
	}

	public boolean isActive(HistoryDocument action) {
		return false;
	}
	
	public abstract int getTypeCode();

	public abstract void reset(HistoryDocument action);

	public boolean isInteractive() {
		return false;
	}
	
	/**
	 * Passes null as the document, so an isActive override reached through here receives no
	 * document.
	 */
	public boolean hasEffect() {
		return isActive(null);
	}
	
	@Override
	public ReflectBase copy() {
		return nextState();
	}

	/**
	 * copy() routes here. The reflective copy is filled from this filter, and a null copy is
	 * returned unchanged.
	 */
	public FilterBase nextState() {
		FilterBase target = (FilterBase)super.copy();
		if (target != null) {
			target.copyFrom(this);
		}

		return target;
	}

	public boolean needsRefresh() { return isInteractive(); }

	public boolean supportsScale() { return false; }
	public boolean supportsRotation() { return false; }
}
