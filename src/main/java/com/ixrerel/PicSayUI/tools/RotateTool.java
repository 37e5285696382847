package com.ixrerel.PicSayUI.tools;

import IxraRio.CGPoint;

import android.graphics.Matrix;

import app.view.Graphics;

import com.ixrerel.PicSay.Action.ObjectPositionAction;
import com.ixrerel.PicSay.FloatPoint;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.PictureItem;
import com.ixrerel.PicSayUI.PhotoRenderView;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.RenderSurface;

/**
 * Stretches the selected object along its own axes around the pivot corner
 * picked by the overlay.
 */

public class RotateTool extends ToggleStateTool
{
	final FloatPoint pivot = new FloatPoint();
	float angle;
	final FloatPoint startPoint = new FloatPoint();

	@Override
	public void setOffset(float x, float y)
	{
		// find the anchor point from the mapped corners of the object
		PicDocument renderer = (PicDocument) ((ObjectSelectionController) document).getDocument();
		PictureItem photo = (PictureItem) renderer.getLayer(selectedId);
		float[] box = photo.getMappedCorners();
		// overlay.kind is used as the offset of the pivot corner's x in the mapped corners, so it
		// must point at an x,y pair.
		int pivotIndex = overlay.kind;
		pivot.set(box[pivotIndex + 0], box[pivotIndex + 1]);
		startPoint.set(x,y);
		
		// angle of the edge between the first two corners
		float sx = box[3]-box[1];
		float sy = box[2]-box[0];
		double g = Math.atan2(sx, sy);
		angle = (float) Math.toDegrees(g);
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
		ObjectPositionAction move;
		if (beginTouch) {
			CGPoint origin = listener.getPreviousTouchPoint();
			// make sure the new point is relative to the visible origin
			// the offset point is in view coordinates
			dragOrigin.x -= origin.x;
			dragOrigin.y -= origin.y;

			// cancel the previous action and start a new action
			controller.resetAndStart();
			controller.selectObject(selectedId);
			move = new ObjectPositionAction();
			// Nine slots hold the full 3x3 matrix written by getValues.
			move.values = new float[9];
			controller.addChange(move);

		} else {
			move = (ObjectPositionAction) controller.getPendingList().last();
			controller.flushPending();
		}

		// Finger plus grab offset gives the handle position, which is then converted to document
		// units.
		CGPoint current = listener.toContentPoint(touchPoint.x + dragOrigin.x, touchPoint.y + dragOrigin.y);
		float x = current.x / scale;
		float y = current.y / scale;

		// map the starting point and the current point with -angle
		float angle = this.angle;

		float[] p = { this.startPoint.x, this.startPoint.y, x, y };
		// Graphics.transform is a shared matrix that is overwritten here, so it must not be held
		// across calls.
		Matrix m = Graphics.transform;
		// Rotating by -angle about the pivot aligns the edge with the x axis. The x and y values
		// are then distances along the object's own axes. For example, startX 50 and endX 75 gives
		// a stretch of 1.5.
		m.setRotate(-angle, this.pivot.x, this.pivot.y);
		m.mapPoints(p);
		float startX = p[0] - this.pivot.x;
		float endX = p[2] - this.pivot.x;
		float startY = p[1] - this.pivot.y;
		float endY = p[3] - this.pivot.y;

		PictureItem photo = (PictureItem) renderer.getLayer(selectedId);
		// don't forget to negate angles
		m.set(photo.getMatrix2());
		m.postTranslate(-this.pivot.x, -this.pivot.y);
		m.postRotate(-angle);
		// A start point on either axis through the pivot makes that divisor zero.
		m.postScale(endX / startX, endY / startY);
		m.postRotate(angle);
		m.postTranslate(this.pivot.x, this.pivot.y);
		// fetch the matrix
		m.getValues(move.values);
		controller.snapshotPending();
		

		PhotoRenderView.RenderState state = view.obtainState();
		view.onPageLoaded(selectedId);

		if (beginTouch) {
			view.animateAlpha(0, -3);
		}
		if (overlay != null) {
			// The overlay is placed in content coordinates, before division by the scale.
			overlay.scaleAt(current.x, current.y, state);
		}

		view.onRequestRender();

		return true;
	}
}
