package com.ixrerel.PicSayUI.tools;

import IxraRio.CGPoint;

import com.ixrerel.PicSay.Action.WordBalloonSizeAction;
import com.ixrerel.PicSay.FloatPoint;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.ShapeElement;
import com.ixrerel.PicSayUI.PhotoRenderView;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.RenderSurface;

public class WordBalloonSizeTool extends BaseTool
{
	/**
	 * Static, so shared by all instances; it holds the fixed anchor in document units, set by
	 * setOffset.
	 */
	static final FloatPoint boundsScratch = new FloatPoint();

	@Override
	public void setOffset(float x, float y)
	{
		PicDocument renderer = (PicDocument) ((ObjectSelectionController) document).getDocument();
		// Uses the owner's selected index, which hitTest has just copied into selectedId.
		ShapeElement shape = (ShapeElement) renderer.getLayer(owner.getSelectedIndex());
		// overlay.kind holds flags: 4 moves the horizontal edge, 8 the vertical, and 1 and 2 pick
		// the side. For example, centre 100, width 40 and flags 4|1 put the anchor x at 80.
		// Without the flag the anchor stays at the centre.
		int boundsIndex = overlay.kind;
		// the fixed anchor point lies opposite to the dragged handle
		boundsScratch.x = shape.centerX;
		float halfWidth = shape.width * 0.5f;
		if ((boundsIndex & 1) == 0)
			halfWidth = -halfWidth;
		if ((boundsIndex & 4) != 0)
			boundsScratch.x -= halfWidth;
		boundsScratch.y = shape.centerY;
		float halfHeight = shape.height * 0.5f;
		if ((boundsIndex & 2) == 0)
			halfHeight = -halfHeight;
		if ((boundsIndex & 8) != 0)
			boundsScratch.y -= halfHeight;
	}

	@Override
	public boolean onTouchMove(PanZoomListener listener, boolean beginTouch)
	{
		ObjectSelectionController controller = (ObjectSelectionController) document;
		PhotoRenderView view = (PhotoRenderView) ((RenderSurface) listener.getView()).getRenderer();

		if (beginTouch)
			view.renderPreview(selectedId);
		
		WordBalloonSizeAction size;
		if (beginTouch) {
			CGPoint origin = listener.getPreviousTouchPoint();
			// make sure the new point is relative to the visible origin
			// the offset point is in view coordinates
			dragOrigin.x -= origin.x;
			dragOrigin.y -= origin.y;

			// cancel the previous action and start a new action
			controller.resetAndStart();
			controller.selectObject(selectedId);

			size = new WordBalloonSizeAction();
			controller.addChange(size);
		} else {
			size = (WordBalloonSizeAction) controller.getPendingList().last();
			controller.flushPending();
		}

		// scale content point
		CGPoint touchPoint = listener.getTouchPoint();
		// Finger plus grab offset gives the handle position, then the result is divided into
		// document units.
		CGPoint snapshot = listener.toContentPoint(touchPoint.x + dragOrigin.x, touchPoint.y + dragOrigin.y);
		PicDocument renderer = (PicDocument) controller.getDocument();
		
		float scale = renderer.getScale();
		float x = snapshot.x/scale;
		float y = snapshot.y/scale;

		ShapeElement shape = (ShapeElement) renderer.getLayer(owner.getSelectedIndex());
		
		int boundsIndex = overlay.kind;
		// With flag 4 the centre sits midway between anchor and finger and the width is the full
		// distance. Without it the centre stays and the width doubles the distance, growing both
		// sides. For example, anchor 80 and finger 140 give centre 110 and width 60.
		float cx = (boundsIndex & 4) != 0 ? (boundsScratch.x + x)*0.5f : shape.centerX;
		float cy = (boundsIndex & 8) != 0 ? (boundsScratch.y + y)*0.5f : shape.centerY;
		// distance to the fixed anchor point
		float dx = Math.abs(x - boundsScratch.x);
		float width = (boundsIndex & 4) != 0 ? dx : dx*2;
		float dy = Math.abs(y - boundsScratch.y);
		float height = (boundsIndex & 8) != 0 ? dy : dy*2;
		size.configure(cx, cy, width, height, controller);
		controller.snapshotPending();

		PhotoRenderView.RenderState state = view.obtainState();
		view.onPageLoaded(selectedId);

		if (beginTouch) {
			view.animateAlpha(0, -3);
		}

		if (overlay != null) {
			// The overlay is placed in content coordinates, before division by the scale.
			overlay.scaleAt(snapshot.x, snapshot.y, state);
		}

		view.onRequestRender();
		return true;
	}

}
