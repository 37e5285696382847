/*
 * Moves a word balloon's tail point while the handle is dragged. The first move opens a
 * WordBalloonTailPositionAction, and later moves reuse the last pending action. Each move converts
 * the handle position to document coordinates, configures the action and snapshots it. The overlay
 * is then placed on the handle.
 */
package com.ixrerel.PicSayUI.tools;

import IxraRio.CGPoint;

import com.ixrerel.PicSay.Action.WordBalloonTailPositionAction;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSayUI.PhotoRenderView;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.RenderSurface;

public class WordBalloonTailTool extends BaseTool
{
	@Override
	public boolean onTouchStart(PanZoomListener listener)
	{
		return true;
	}
	
	@Override
	public boolean onTouchMove(PanZoomListener listener, boolean init)
	{
		ObjectSelectionController controller = (ObjectSelectionController) document;
		PhotoRenderView view = (PhotoRenderView) ((RenderSurface) listener.getView()).getRenderer();

		if (init)
			view.renderPreview(selectedId);
		
		WordBalloonTailPositionAction action;
		if (init) {
			CGPoint origin = listener.getPreviousTouchPoint();
			// make sure the new point is relative to the visible origin
			// the offset point is in view coordinates
			dragOrigin.x -= origin.x;
			dragOrigin.y -= origin.y;
			// cancel the previous action and start a new action
			controller.resetAndStart();
			controller.selectObject(selectedId);

			action = new WordBalloonTailPositionAction();
			controller.addChange(action);
		} else {
			action = (WordBalloonTailPositionAction) controller.getPendingList().last();
		}

		// scale content point
		CGPoint touchPoint = listener.getTouchPoint();
		CGPoint snapshot = listener.toContentPoint(touchPoint.x + dragOrigin.x, touchPoint.y + dragOrigin.y);
		PicDocument renderer = (PicDocument) controller.getDocument();
		float scale = renderer.getScale();
		// Dividing by the document scale yields document coordinates, which are what the action
		// receives.
		float cx = snapshot.x / scale;
		float cy = snapshot.y / scale;
		action.configure(cx, cy, controller);
		controller.snapshotPending();

		PhotoRenderView.RenderState state = view.obtainState();
		view.onPageLoaded(selectedId);

		// The fade runs only on the first move of a drag.
		if (init) {
			view.animateAlpha(0, -3);
		}

		if (overlay != null) {
			overlay.scaleAt(snapshot.x, snapshot.y, state);
		}

		view.onRequestRender();

		return true;
	}
}
