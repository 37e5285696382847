/*
 * Holds one brush's parameters: size, hardness, color, cap and flag bits. It writes them to a
 * history stream and reads them back, and it drives native stroke rendering. write and read use
 * the same field order, and a non-positive size stands for a null brush. render either only
 * measures a stroke's bounds or draws new points into a TimImageProxy, resuming from the point
 * count kept in the target's StrokeState owner. A lock count, raised by retain and enter and
 * lowered by exit, is reported by isLocked.
 */
package com.ixrerel.PicSayUI.Filters;

import IxraRio.CGRect;

import app.core.CacheFiles;
import app.core.ReflectBase;
import app.core.ReflectiveBundle;

import com.ixrerel.Shared.Contracts;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.TimImageProxy;

import java.io.IOException;

public class BrushSettings extends ReflectiveBundle implements CacheFiles.Callback, Contracts.Scoped {

	/**
	 * Brush diameter before the render scale is applied; read treats any value at or below zero as
	 * the null-brush marker, so a real brush must keep it positive.
	 */
	public float size = 35;
	public float hardness = 1;
	public int color;
	
	public int cap = 0;
	/**
	 * Starts with screen-relative sizing on; cap values are kept apart in cap and only ORed into
	 * these bits at render time.
	 */
	public int flags = f_sizeRelativeToScreen;
	
	/**
	 * f_cap covers the two low bits that cap values occupy.
	 */
	public static final int
		f_cap = (1 | 2),
		f_custom = 1 << 18;
	
	/**
	 * Bits handed to the native renderer together with cap; f_strokeHasNotEnded is added by render
	 * for ExtendedStroke and is not meant to be stored.
	 */
	public static final int
		f_strokeHasNotEnded = 1 << 16,
		f_strokeAreaOnly = 1 << 19,
		f_pressureAffectsSize = 1 << 8,
		f_pressureAffectsOpacity = 1 << 9, 
		f_sizeRelativeToScreen = 1 << 10;
	
	/**
	 * Size is read first, so a record written for a null brush ends after that one float and
	 * yields null.
	 */
	public static BrushSettings read (HistoryDocument doc, DataStream in) {
		final float size = in.readFloat();
		if (size <= 0) return null;
		final BrushSettings b = new BrushSettings();
		b.size = size;
		b.hardness = in.readFloat();
		b.color = in.getSize();
		b.cap = in.getSize();
		b.flags = in.getSize();
		return b;
	}
	
	public static void write (BrushSettings br, HistoryDocument doc, DataStream out) throws IOException {
		// A zero size marks a null brush, and read stops after it.
		if (br == null) out.writeFloat(0);
		else {
			out.writeFloat(br.size);
			out.writeFloat(br.hardness);
			out.writeInt(br.color);
			out.writeInt(br.cap);
			out.writeInt(br.flags);
		}
	}


	public void render(PEStroke stroke, LayoutItem target, float scale, float[] outRect) {
		BrushFilter.StrokeState pending;
		
		// cap and flags are merged into one int for the native call, so cap values must stay
		// inside f_cap to avoid clobbering flag bits.
		final int flags = this.cap | this.flags,
			new_pending = stroke.getPointCount();
		
		// strokeHasNotEnded
		final int strokeState = (stroke instanceof ExtendedStroke) ? f_strokeHasNotEnded : 0;
		
		float shape_factor = 0;
		
		// Under pressure sizing the shape factor is one percent of size, capped at 0.5: size 35
		// gives 0.35, size 80 gives 0.8, clamped to 0.5.
		if ((flags & f_pressureAffectsSize) != 0) {
			shape_factor = size * 0.01f;
			if (shape_factor > 0.5f) shape_factor = 0.5f;
		}
		
		if (target == null) { // if no target, return bbox only
			// The whole point range is passed with image handle 0 and scale 1, so only the bounds
			// are written into outRect.
			PEStroke.renderBrush_toImageProxy(stroke.handle,
				0, new_pending, -1, size*scale, hardness, flags | strokeState, shape_factor,
					0,
					1, 0,0,0, outRect);
			
			
		} else do { // start the path somewhere other than the beginning
			// A StrokeState owner remembers how many points are already drawn; without one,
			// drawing starts at point 0 and no progress is kept.
			Object groupObj = target.getOwner();
			if (groupObj instanceof BrushFilter.StrokeState) {
				BrushFilter.StrokeState actionState = (BrushFilter.StrokeState)groupObj;
				pending = actionState;
			} else pending = null;
			
			final int old_pending = (pending == null) ? 0 : pending.availablePoints;
			
			// No new points since the last call, so return early and leave outRect untouched.
			if (old_pending == new_pending) return;
			
			final CGRect tt = target.bounds;
			
			// Draws points old_pending up to new_pending at the target's scale and origin; the
			// returned count becomes the resume point for the next call.
			final int new_pending1 = PEStroke.renderBrush_toImageProxy(stroke.handle,
				old_pending, new_pending, -1, size* scale, hardness, flags | strokeState, shape_factor,
					((TimImageProxy) target).nativeHandle,
					target.scale, tt.x,tt.y,0,
					outRect);
			
			// outRect carries the dirty rectangle in slots 0 to 3 and an opacity in slot 4, so it
			// needs at least five elements.
			if (pending != null) {
				pending.dirtyRect.unionWith(outRect[0],outRect[1],outRect[2],outRect[3]);
				pending.availablePoints = new_pending1;
				pending.opacity = outRect[4];
			}
		} while (false);
		
	}
	
	/**
	 * The cast throws for anything but a BrushSettings; only the five brush fields are copied, not
	 * the lock count.
	 */
	@Override
	public void copyFrom (Object src) {
		final BrushSettings b = (BrushSettings) src;
		size = b.size;
		hardness = b.hardness;
		color = b.color;
		cap = b.cap;
		flags = b.flags;
	}
	
	/**
	 * Compares all five fields, the floats exactly; null never matches.
	 */
	public boolean sameAs (BrushSettings b) {
		if (b == null) return false;
		if (this == b) return true;
		return this.size == b.size &&
			this.hardness == b.hardness &&
			this.color == b.color &&
			this.cap == b.cap &&
			this.flags == b.flags;
	}
	
	
	/**
	 * Returns this same instance with its lock count raised, so callers share the brush rather
	 * than getting a copy.
	 */
	public BrushSettings retain() {
		enter();
		return this;
	}
	
	public BrushSettings duplicate() {
		// This must call super.copy, because this class's copy calls duplicate and
		// would recurse.
		final BrushSettings b = (BrushSettings) super.copy();
		b.copyFrom(this);
		return b;
	}
	
	@Override
	public ReflectBase copy() {
		return duplicate();
	}
	
	
	
	/**
	 * Counts enter calls not yet matched by exit; isLocked is true while it is above zero.
	 */
	private int lockCount;
	
	public boolean isLocked () {
		return lockCount > 0;
	}
	
	@Override
	public void enter () {
		lockCount++;
	}
	
	@Override
	public void exit () {
		lockCount--;
	}
}
