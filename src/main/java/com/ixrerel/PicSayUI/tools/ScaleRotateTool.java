/*
 * Lets the user scale or rotate the selected picture item by dragging a handle. BaseTool.hitTest
 * calls setOffset with the handle's document point, which fixes the pivot and the grab start.
 * onTouchStart then clears both modes. onTouchMove does nothing until the finger has moved 12 view
 * units; it then picks rotation or scaling from the drag direction and opens an
 * ObjectPositionAction. Every later move rebuilds the object's matrix around the pivot and stores
 * its nine values in that action. onTouchEnd discards history only when a mode was entered.
 */
package com.ixrerel.PicSayUI.tools;

import IxraRio.CGPoint;

import android.graphics.Matrix;

import app.view.Graphics;

import com.ixrerel.PicSay.Action.ObjectPositionAction;
import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.FloatPoint;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.PictureItem;
import com.ixrerel.PicSay.StickerDrawable;
import com.ixrerel.PicSayUI.PhotoRenderView;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.RenderSurface;

/**
 * Scales or rotates the selected object around its center, or around the
 * opposite edge midpoint for stretched stickers.
 */
public class ScaleRotateTool extends ToggleStateTool
{
	/**
	 * View-space drag vector at the moment a mode was chosen; later moves compare their direction
	 * against it.
	 */
	final CGPoint grabVector = new CGPoint();
	boolean rotating;
	boolean scaling;
	final FloatPoint pivot = new FloatPoint();
	final CGPoint pressPoint = new CGPoint();
	final FloatPoint pivotStart = new FloatPoint();
	final FloatPoint dragEnd = new FloatPoint();

	@Override
	public void setOffset(float x, float y) {
		PicDocument renderer = (PicDocument) ((ObjectSelectionController) document).getDocument();
		Drawable2 photo = (Drawable2) renderer.getLayer(selectedId);
		boolean stretchedSticker = photo instanceof StickerDrawable ? ((StickerDrawable)photo).isStretched() : false;
		if (stretchedSticker) {
			float[] center = ((PictureItem)photo).getEdgeMidpoints();
			// Find which edge is closer and take the other one
			float dx = center[0] - x;
			float dy = center[1] - y;
			float distance1 = dx * dx + dy * dy;
			dx = center[2] - x;
			dy = center[3] - y;
			float distance2 = dx * dx + dy * dy;
			// Picks the midpoint farther from the touch, so the stretched sticker pivots on the
			// edge opposite the handle; equal distances pick the second pair.
			int index = distance1 > distance2 ? 0 : 2;
			pivot.set(center[index], center[index + 1]);
		} else {
			float[] center = photo.getCenterPoint();
			pivot.set(center[0], center[1]);
		}
		pivotStart.set(x, y);
	}
	
	@Override
	public boolean onTouchStart(PanZoomListener listener)
	{
		pressPoint.setFrom(listener.getTouchPoint());
		// Until a rotation starts, the angle reference is the handle point itself.
		dragEnd.copyFrom(pivotStart);
		scaling = false;
		rotating = false;
		
		return true;
	}
	
	@Override
	public boolean onTouchMove(PanZoomListener listener, boolean beginTouch) {
				
		ObjectSelectionController controller = (ObjectSelectionController) document;
		PhotoRenderView view = (PhotoRenderView) ((RenderSurface) listener.getView()).getRenderer();

		if (beginTouch)
			view.renderPreview(selectedId);
		
		PicDocument renderer = (PicDocument) controller.getDocument();
		
		float scale = renderer.getScale();
		CGPoint touchPoint = listener.getTouchPoint();
		boolean started = false;
		ObjectPositionAction action;
		if (!scaling && !rotating) {
			float dx = touchPoint.x - pressPoint.x;
			float dy = touchPoint.y - pressPoint.y;
			float len = (float)Math.sqrt(dx*dx + dy*dy);
			// Short moves start no action and set no mode, so a tap that never travels 12 units
			// leaves history untouched at onTouchEnd.
			if (len < 12)
				return true;
			CGPoint origin = listener.getPreviousTouchPoint();
			// make sure the new point is relative to the visible origin
			// the offset point is in view coordinates
			dragOrigin.x -= origin.x;
			dragOrigin.y -= origin.y;
			// Reset the origin to the point where the switch to scale happened
			pressPoint.setFrom(origin);
			grabVector.x = dx;
			grabVector.y = dy;

			// cancel the previous action and start a new action
			controller.resetAndStart();
			controller.selectObject(selectedId);
			action = new ObjectPositionAction();
			action.values = new float[9];
			controller.addChange(action);
			
			dx = pivotStart.x - pivot.x;
			dy = pivotStart.y - pivot.y;
			// the dot product returns the cosine of the angle between the grab vector
			// and the direction pivot->startPoint
			float dot = (grabVector.x * dx + grabVector.y * dy) / (len * (float)Math.sqrt(dx*dx + dy*dy));
			
			// A cosine in [-0.707, 0.707) means the drag runs between 45 and 135 degrees off the
			// pivot-to-handle line, which selects rotation. For example, grab (0,12) against
			// direction (10,0) gives 0 and rotates, while grab (12,0) gives 1 and scales.
			if (dot >= -0.707f && dot < 0.707f) {
				rotating = true;
			}
			else {
				scaling = true;
			}
			

			started = true;
			
		} else {
			action = (ObjectPositionAction) controller.getPendingList().last();
			controller.flushPending();
			// A scale drag can also turn into a combined scale and rotate. If the finger swings 45
			// degrees or more away from the grab vector, the previous point becomes the angle
			// reference.
			if (this.scaling && !this.rotating) {
				float dx = touchPoint.x - pressPoint.x;
				float dy = touchPoint.y - pressPoint.y;
				float len = (float)Math.sqrt(dx*dx + dy*dy);
				// do hysteresis correction
				if (len > 12) {
					CGPoint origin = listener.getPreviousTouchPoint();
					
					float gx = grabVector.x;
					float gy = grabVector.y;
					float dot = (dx * gx + dy * gy) / (len * (float)Math.sqrt(gx * gx + gy * gy));
					if (dot >= -0.707f && dot < 0.707f) {
						// switch to rotation mode
						this.rotating = true;
						CGPoint content = listener.toContentPoint(origin.x + dragOrigin.x, origin.y + dragOrigin.y);
						dragEnd.set(content.x / scale, content.y / scale);
					}
					// allow for back-and-forth switch
					else {
						// Moving the press point to the last position means the test measures only
						// recent movement.
						pressPoint.setFrom(origin);
					}
				}
			}
		}
		
		if (this.scaling || this.rotating) {
			CGPoint current = listener.toContentPoint(touchPoint.x + this.dragOrigin.x, touchPoint.y + this.dragOrigin.y);
			// Scale to document coordinates
			float x = current.x / scale - this.pivot.x;
			float y = current.y / scale - this.pivot.y;
			float scaleXY = 1;
			float angle = 0;
			float mag2 = x*x + y*y;
			// A touch exactly on the pivot has no direction or length, so the move is skipped.
			if (mag2 <= 0) 
				return true;
			if (this.rotating) {
				float cx = this.dragEnd.x - this.pivot.x;
				float cy = this.dragEnd.y - this.pivot.y;
				double r1 = Math.atan2(y, x);
				double r2 = Math.atan2(cy, cx);
				// The branches together reduce to r2 - r1 wrapped into range. For example, with
				// dragEnd along +x (r2 = 0) and the touch along +y (r1 = PI/2), r comes out as
				// -PI/2 and angle is 90.
				double r = r2 < r1 ? r2 - r1 + Math.PI : -(Math.PI - (r2 - r1));
				// clamp to +-PI
				if (r > 0)
					r = -(Math.PI - r); 
				else
					r += Math.PI;
				angle = -(float)Math.toDegrees(r);
			}
			if (this.scaling) {
				float dx = pivotStart.x - pivot.x;
				float dy = pivotStart.y - pivot.y;
				float len = (float)Math.sqrt(dx*dx + dy*dy);
				// The scale is the ratio of the touch distance to the handle's starting distance
				// from the pivot. For example, 50 over 25 gives 2.
				scaleXY = (float)Math.sqrt(mag2)/len;
			}
			
			PictureItem photo = (PictureItem) renderer.getLayer(selectedId);
			Matrix m = Graphics.transform;
			// Uses the shared Graphics.transform scratch matrix. The pivot is moved to the origin,
			// then scaled, then rotated, then moved back, so the pivot stays fixed.
			m.set(photo.getMatrix2());

			m.postTranslate(-this.pivot.x, -this.pivot.y);
			m.postScale(scaleXY, scaleXY);
			m.postRotate(angle);
			m.postTranslate(this.pivot.x, this.pivot.y);
			// fetch the matrix
			m.getValues(action.values);
			controller.snapshotPending();
			

			PhotoRenderView.RenderState state = view.obtainState();
			view.onPageLoaded(selectedId);
			// started is true only on the move that chose the mode, so the fade runs once per
			// drag.
			if (started) {
				view.animateAlpha(0, -3);
			}

			// Move the anchor point overlay of the currently active object
			if (overlay != null) {
				overlay.scaleAt(current.x, current.y, state);
			}
			view.onRequestRender();
		}
		return true;
	}
	
	
	@Override
	public boolean onTouchEnd(PanZoomListener listener, boolean undoChanges, boolean reinitialize) {
		// The caller's undoChanges is replaced, so pending history is reset only when a scale or
		// rotation actually began.
		return super.onTouchEnd(listener, scaling || rotating, reinitialize);
	}
}
