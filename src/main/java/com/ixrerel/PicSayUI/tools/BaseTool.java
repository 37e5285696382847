package com.ixrerel.PicSayUI.tools;

import IxraRio.CGPoint;

import app.view.Graphics;

import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSayUI.PhotoEditController;
import com.ixrerel.PicSayUI.PhotoRenderView;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.widget.HistoryReader;
import com.ixrerel.widget.Element;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.RenderSurface;
import com.ixrerel.widget.AboutPanel;

/**
 * The purpose of tool objects is to detect touch gestures on the
 * image view and commit them to the document.
 */

public abstract class BaseTool extends HistoryReader
{
	/**
	 * Handle point in view coordinates, set by hitTest. On the first move, subclasses subtract the
	 * previous touch point, so it then holds the offset from the finger to the handle.
	 */
	final CGPoint dragOrigin = new CGPoint();	// view coordinates
	boolean dragging = false;
	Element overlay;			// may be null
	int selectedId;				// for object selection tools
	HistoryDocument document;
	PhotoEditController owner;

	/**
	 * Assigns the target overlay, the owning controller and the document.
	 * @param target
	 * @param view
	 * @param document
	 */
	
	public BaseTool attach(Element target, PhotoEditController view, HistoryDocument document)
	{
		this.overlay = target;
		this.owner = view;
		this.document = document; 
		return this;
	}

	
	/**
	 * Returns the overlay, which may be null.
	 */
	public Element getDocuments()
	{
		return overlay;
	}

	/**
	 * Called with the content point of a hit handle. Subclasses record their
	 * start state here.
	 */
	public void setOffset(float x, float y) {
	}

	/**
	 * Hit tests the handle of the overlay. Returns the squared distance to the
	 * handle when it lies within radius, otherwise -1.
	 */
	
	@Override
	public float hitTest(PanZoomListener listener, float x, float y, float radius, int fingerCount) {
		// document must be an ObjectSelectionController. The cast runs before any check, so it
		// applies even when no overlay is set or fingers are down.
		PicDocument renderer = (PicDocument) ((ObjectSelectionController) document).getDocument();
		// check if the touch hits the overlay
		if (fingerCount == 0 && overlay != null)
		{
			// make sure an object is currently selected
			int selectedId = owner.getSelectedIndex();
			// An index of 0 means nothing is selected.
			if (selectedId != 0)
			{
				PhotoRenderView view = (PhotoRenderView)((RenderSurface)listener.getView()).getRenderer();
				AboutPanel draw = view.current();
				CGPoint origin = overlay.transformOut(Graphics.tempPoint, draw);
				float dx = x - origin.x;
				float dy = y - origin.y;
				float distance = dx*dx + dy*dy;
				// distance is squared, so radius must be passed already squared.
				if (distance <= radius)
				{
					// the overlay was hit: save the index of the selected
					// object and the drag origin
					this.selectedId = selectedId;
					dragOrigin.set(origin.x, origin.y);
					// Convert the handle point to content coordinates, then divide by the document
					// scale. For example, content 300,150 at scale 1.5 gives 200,100 for
					// setOffset.
					origin = listener.toContentPoint(dragOrigin.x, dragOrigin.y);
					x = origin.x;
					y = origin.y;
					float scale = renderer.getScale();
					setOffset(x /scale, y/scale);
					// Returns the squared distance, so a nearer handle gives a smaller value.
					return distance;
				}
			}
		}
		
		// -1 means no hit. It is also returned when fingers are down, there is no overlay or
		// nothing is selected.
		return -1;
	}
		
	/**
	 * Only sets the dragging flag that isEnabled reports.
	 */
	public void setAppearing(boolean appearing)
	{
		this.dragging = appearing;
	}

	/**
	 * Returns whether the tool is in dragging mode.
	 * @return
	 */
	
	@Override
	public boolean isEnabled()
	{
		return dragging;
	}
	
	@Override
	public boolean onTouchEnd(PanZoomListener listener, boolean undoChanges, boolean reinitialize) {
		// History is touched only when undoChanges is set. reinitialize chooses clearAndStop over
		// finishHistory. The result is always true.
		if (undoChanges) {
			HistoryDocument history = document;
			if (reinitialize)
				history.clearAndStop();
			else
				history.resetAndStop();
			owner.bottomBar.animateAlpha(1, -3);
		}
		return true;
	}

	
}
