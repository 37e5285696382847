/*
 * Drags the whole crop rectangle of the crop filter that owns the bound history document. Call
 * bind first, because every method reads controller and editor. onTouchStart records whether the
 * rectangle is fully on screen. The first onTouchMove opens a history change holding one move
 * action and picks an axis lock; later moves reuse that pending action. onTouchEnd either keeps or
 * clears the change.
 */
package com.ixrerel.PicSayUI.crop;

import IxraRio.CGPoint;
import IxraRio.CGRect;

import com.ixrerel.PicSay.FloatRect;
import com.ixrerel.PicSay.Filters.CropParams;
import com.ixrerel.PicSay.Filters.CropRectMoveAction;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.widget.HistoryReader;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.RenderSurface;

public class CropRectMoveTool extends HistoryReader {

	CropView2 controller;
	HistoryDocument editor;
	
	boolean insideRect;
	int dragDirection;

	final CGPoint dragOrigin = new CGPoint();

	@Override
	public float hitTest(PanZoomListener panzoom, float x, float y, float r, int shiftKeys) {
		if (shiftKeys == 2) {
			CGPoint p = panzoom.toContentPoint(x, y);
			FloatRect c = getCropFilter().rect;
			// The rect stores width and height in right and bottom, so its far edges are
			// left+right and top+bottom; returning 0 claims the touch.
			if (p.x >= c.left && p.y >= c.top && p.x < (c.left+c.right) && p.y < (c.top + c.bottom)) return 0;
		}
		return -1;
	}

	CropParams getCropFilter() {
		return (CropParams)editor.getOwner();
	}
	
	public CropRectMoveTool bind(CropView2 controller, HistoryDocument editor) {
		this.controller = controller;
		this.editor = editor;
		return this;
	}

	@Override
	public boolean onTouchStart(PanZoomListener panzoom) {

		controller.setAspectMode(2, -3);

		//	check if the crop rect is fully on screen, to keep it there
		CGRect screenRect = panzoom.getContentRect();
		FloatRect cropRect = getCropFilter().rect;
		CGRect viewRect = panzoom.toViewRect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
		insideRect = CGRect.contains(screenRect, viewRect);
		return true;
	}

	@Override
	public boolean onTouchMove(PanZoomListener panzoom, boolean start) {

		CropView2 controller = (CropView2)((RenderSurface)panzoom.getView()).getRenderer();
		
		//	get change reference
		CropRectMoveAction mover;
		HistoryDocument editor = this.editor;

		//	get current point
		CGPoint p1 = panzoom.getTouchPoint();
		
		if (start) {
	
			//	copy previous to origin
			CGPoint p0 = panzoom.getPreviousTouchPoint();
			dragOrigin.setFrom(p0);
			
			//	figure out the direction
			float dx = p1.x - p0.x, dy = p1.y - p0.y;
			// a is the absolute sine of the drag angle; the two limits are sin 67.5° and sin
			// 22.5°. A zero-length first step gives NaN, every comparison fails, and the lock
			// becomes horizontal (1).
			double a = Math.abs(dy / Math.sqrt(dx*dx + dy*dy));

			//	the direction
			if (a > 0.923879532511287) dragDirection = -1;
			else if (a >= 0.38268343236509) dragDirection = 0;
			else dragDirection = 1;
			
			//	begin
			editor.resetAndStart();
			editor.addChange(mover = new CropRectMoveAction());
			
		} else {
			// The offset is always measured from dragOrigin, so each move replaces the pending
			// offset instead of adding to it.
			mover = (CropRectMoveAction)editor.getPendingList().last();
			editor.flushPending();
		}

		//	get scaled change
		float dx = p1.x - dragOrigin.x, dy = p1.y - dragOrigin.y;
		if (dragDirection == 1) {
			// The lock lifts only once the drag passes the deadzone. With dy=20 the origin shifts
			// by 12, leaving dy=8 and a free drag; with dy=10, dy stays 0.
			if (Math.abs(dy) - kDeadzone > 0) { dragOrigin.y += Math.signum(dy) * kDeadzone;  dy = p1.y - dragOrigin.y; dragDirection = 0; } else dy = 0;
		} else if (dragDirection == -1) {
			if (Math.abs(dx) - kDeadzone > 0) { dragOrigin.x += Math.signum(dx) * kDeadzone; dx = p1.x - dragOrigin.x; dragDirection = 0; } else dx = 0;
		}
		
		// Converts view pixels to content units; at scale 2 a 30-pixel drag moves the rect by 15.
		float f = 1f / panzoom.getScale();
		mover.setOffset(dx * f, dy * f, editor);
		
		editor.snapshotPending();

		//	get view state to update
		CropView2.CropState state = controller.current();
		
		//	on start, animate the scale
		if (start) this.controller.animateScale(0.6f, -3);
		
		//	get crop rect for later
		FloatRect cropRect = getCropFilter().rect;
		controller.setCropRect(cropRect, -1);

		//	if the crop rect started fully on screen, keep it there
		if (insideRect) {

			//	get the view rect
			CGRect viewRect = panzoom.toViewRect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
			CGRect screenRect = panzoom.getContentRect();
			
			//	pan back so the rect stays on screen
			dx = screenRect.x - viewRect.x;
			dy = screenRect.y - viewRect.y;
			if (dx < 0) {
				dx = (screenRect.x + screenRect.width) - (viewRect.x+viewRect.width);
				if (dx > 0) dx = 0;
			}
			if (dy < 0) {
				dy = (screenRect.y + screenRect.height) - (viewRect.y+viewRect.height);
				if (dy > 0) dy = 0;
			}
			
			if (dx != 0 || dy != 0) {
				panzoom.getScale();
				panzoom.panBy(dx, dy);
				
				//	update this
				state.setMatrix(panzoom.getMatrix());
				state.hasMatrix = true;
			}
			
			controller.setUpdateMode(2);
		}
		
		//	re-layout
		controller.refresh();
		
		return true;
	}

	@Override
	public boolean onTouchEnd(PanZoomListener panzoom, boolean start, boolean undo) {
		if (start) {
			HistoryDocument e = editor;
			// Undo discards the pending move; otherwise it is kept as a history step.
			if (undo) e.clearAndStop();
			else e.resetAndStop();
		} else {
			// Puts back the aspect mode changed to 2 in onTouchStart.
			controller.setAspectMode(0, -3);
		}
		return true;
	}

	@Override
	public boolean isEnabled() { return true; }

	/**
	 * Distance in view pixels that a drag must pass along a locked axis before the lock is
	 * released.
	 */
	static final float kDeadzone = 12f;
}
