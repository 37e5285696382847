package com.ixrerel.PicSayUI.tools;

import IxraRio.CGPoint;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.core.MutableArray;
import app.view.AppSession;

import com.ixrerel.PicSay.Action.ObjectMoveAction;
import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.FloatPoint;
import com.ixrerel.PicSay.IntList;
import com.ixrerel.PicSay.NodeTable;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSayUI.PhotoRenderView;
import com.ixrerel.widget.ImageRenderer;
import com.ixrerel.widget.Element;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.RenderSurface;
import com.ixrerel.widget.AboutPanel;

/**
 * Drags the object picked by a two-finger hitTest, moving the anchor overlay along when that
 * object is the active selection. Long press and double tap open the object menu.
 */
public class MoveTool extends BaseTool {
	/**
	 * Specifies how the movement along the x or y axis has to be limited.
	 * <ul>
	 * 	<li>-1: movement along the horizontal direction is locked.</li>
	 * 	<li>0: x and y move independently.</li>
	 * 	<li>1: movement along the vertical direction is locked.</li>
	 * </ul>
	 */
	int axisLock;
	/**
	 * Element point captured at the start of the drag. The overlay is then placed at this point
	 * plus the total offset.
	 */
	final CGPoint grabOffset = new CGPoint();

	boolean titleGuides;
	
	/**
	 * Every hit test uses this 1x1 target. The canvas is translated so that the tested point lands
	 * on its only pixel.
	 */
	final Bitmap hitBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	final Canvas hitCanvas = new Canvas(hitBitmap);
	FloatPoint scratchA = new FloatPoint();
	final FloatPoint scratchB = new FloatPoint();
	final CGPoint lastPoint = new CGPoint();

	public MoveTool()
	{
		try{ 
			this.titleGuides = AppSession.getPreferences().getBoolean("pref_titleguides", false);	
		}catch(Exception exc){
			// keep the default
		}
		
	}

	
	/**
	 * Hit tests the objects of the main layer when fingerCount is 2 and stores
	 * the id of the hit object in selectedId.
	 */
	
	@Override
	public float hitTest(PanZoomListener listener, float x, float y, float radius, int fingerCount) {
		// -1 for every finger count except 2. For 2 it returns 0 even when nothing was hit,
		// leaving selectedId at 0.
		float distance = -1;

		// calculate with document coordinates
		PicDocument renderer = (PicDocument) document.getOwner();
		NodeTable objects = renderer.getLayers();
		if (fingerCount != 0) {
			if (fingerCount == 2) {
				// Cleared first so that a miss never keeps an earlier id.
				selectedId = 0;
				// get the currently active layer
				int layer = renderer.getMainLayerId();

				// test all objects on that layer in inverse order, it is
				// assumed that objects are placed in increasing z-order in the layer.
				IntList list = (IntList) objects.get(layer);
				// The layer entry must be an IntList of node ids. An empty layer skips the tests
				// but still returns 0.
				int count = list.getSize();
				if (count > 0) {
					CGPoint point = listener.toContentPoint(x, y);
					// document coordinates scaled by the content ratio
					float scale = renderer.getScale();
					x = point.x / scale;
					y = point.y / scale;
					// First do the high resolution test with precise boundary matching
					Bitmap m = hitBitmap;
					Canvas c = hitCanvas;
					c.save();
					c.translate(-x, -y);
					// Walk from the end so the topmost object wins.
					for (int i = count - 1; i >= 0; i--) {
						int index = list.get(i);
						Drawable2 drawable = (Drawable2) objects.get(index);
						if (drawable.hitTest(x, y, 0, m, c)) {
							selectedId = index;
							break;
						}
					}
					// Each save is paired with a restore, so the shared canvas starts
					// untransformed on every call.
					c.restore();
					// If the first test failed, perform the test again with an increased hit radius
					if (selectedId == 0) {
						c.save();
						// The 12-unit radius is converted to content units, and hitRadius to
						// document units.
						radius = listener.unscaleValue(12);
						float hitRadius = radius / scale;
						float left = point.x - radius;
						float top = point.y - radius;
						// Maps the 2*radius content box onto the single pixel. For example, radius
						// 24 at scale 2 gives a box 24 document units wide and a factor of 1/24.
						float factor = (1 / (radius * 2)) * scale;
						c.scale(factor, factor);
						c.translate(-left / scale, -top / scale);
						for (int i = count - 1; i >= 0; i--) {
							int index = list.get(i);
							Drawable2 drawable = (Drawable2) objects.get(index);
							if (drawable.hitTest(x, y, hitRadius, m, c)) {
								selectedId = index;
								break;
							}
						}
						c.restore();
					}
				}
				distance = 0;
			}
		}

		return distance;
	}

	public void setTarget(Element overlay)
	{
		this.overlay = overlay;
	}
	
	@Override
	public boolean onTouchStart(PanZoomListener listener)
	{
		// Runs only after a hit. The view receives a fresh copy of the current overlays; a null
		// array gives an empty list.
		if (selectedId != 0)
		{
			AboutPanel draw;
			
			PhotoRenderView view = (PhotoRenderView)((RenderSurface)listener.getView()).getRenderer();
			draw = view.obtainState();
			
			PicDocument renderer = (PicDocument) ((ObjectSelectionController) document).getDocument();
			float scale = renderer.getScale();
			NodeTable objects = renderer.getLayers();
			Drawable2 drawable = (Drawable2) renderer.getLayer(selectedId);
			MutableArray<Element> items = new MutableArray<Element>(8);
			if (draw.elements!=null){
				Element[] attached = draw.elements;
				for (int i = 0; i < attached.length; i++) {
					items.add(attached[i]);
				}
			}
			view.setElements(items);
			view.onRequestRender();
		}
		return true;
	}

	@Override
	public boolean onTouchMove(PanZoomListener listener, boolean beginTouch) {
		// Returns false without a hit object so the gesture is not consumed.
		if (selectedId == 0)
			return false;

		ObjectSelectionController controller = (ObjectSelectionController) document;
		PhotoRenderView view = (PhotoRenderView) ((RenderSurface) listener.getView()).getRenderer();

		if (beginTouch)
			view.renderPreview(selectedId);
		
		CGPoint touchPoint = listener.getTouchPoint();
		ObjectMoveAction move;
		if (beginTouch) {
			CGPoint origin = listener.getPreviousTouchPoint();
			// Offsets are measured from lastPoint, which moves only when an axis lock releases.
			// Each event therefore carries the total offset since the drag began.
			lastPoint.setFrom(origin);
			float dx = touchPoint.x - origin.x;
			float dy = touchPoint.y - origin.y;
			// abs is |sin| of the drag angle from horizontal. Above 0.9239 (steeper than 67.5°) x
			// is locked; below 0.3827 (flatter than 22.5°) y is locked. A zero first delta gives
			// NaN, which fails both tests and locks y.
			double abs = Math.abs(dy / Math.sqrt(dx * dx + dy * dy)); 
			if (abs > 0.923879532511287)
				axisLock = -1;
			else if (abs >= 0.38268343236509)
				axisLock = 0;
			else
				axisLock = 1;

			// cancel the previous action and start a new action
			controller.resetAndStart();
			controller.selectObject(selectedId);
			move = new ObjectMoveAction();
			controller.addChange(move);
		} else {
			// peek must return the ObjectMoveAction added when beginTouch was true.
			move = (ObjectMoveAction) controller.getPendingList().last();
			controller.flushPending();
		}

		PicDocument renderer = (PicDocument) controller.getDocument();
		float scale = renderer.getScale();
		float dx = touchPoint.x - lastPoint.x;
		float dy = touchPoint.y - lastPoint.y;

		// x and y axis-aligned movement locking
		if (axisLock == 1) {
			// The locked axis stays at 0 until the finger leaves a 12-pixel band. lastPoint then
			// shifts 12 so motion resumes without a jump. For example, dy 20 moves lastPoint 12
			// and leaves dy 8.
			float distance = Math.abs(dy) - 12;
			if (distance > 0) {
				lastPoint.y += Math.signum(dy) * 12;
				dy = touchPoint.y - lastPoint.y;
				// defuse the axis lock, it's a one-time operation
				axisLock = 0;
			} else {
				dy = 0;
			}
		} else if (axisLock == -1) {
			float distance = Math.abs(dx) - 12;
			if (distance > 0) {
				lastPoint.x += Math.signum(dx) * 12;
				dx = touchPoint.x - lastPoint.x;
				axisLock = 0;
			} else {
				dx = 0;
			}
		}
		
		// Dividing by the view zoom and then the document scale turns pixels into document units.
		// For example, dx 30 at zoom 2 and scale 1.5 gives 10.
		float offsetScale = 1 / listener.getScale();
		float offsetX = dx * offsetScale / scale;
		float offsetY = dy * offsetScale / scale;
		
		// The distance has to compensate the content scaling
		move.setOffset(offsetX, offsetY, controller);
		controller.snapshotPending();
		
		
		PhotoRenderView.RenderState state = view.obtainState();
		view.onPageLoaded(selectedId);

		if (beginTouch) {
			view.animateAlpha(0, -3);
		}
		// move the anchor point overlay of the currently active object
		if (overlay != null && selectedId == owner.getSelectedIndex()) {
			if (beginTouch) {
				overlay.transformPoint(grabOffset, state);
			}
			// offset*scale converts back to content units, which are the units of grabOffset.
			overlay.scaleAt(offsetX * scale + grabOffset.x, offsetY * scale + grabOffset.y, state);
		}

		view.onRequestRender();

		return true;
	}

	
	
	
	@Override
	public boolean onTouchEnd(PanZoomListener listener, boolean undoChanges, boolean reinitialize) {
		// The refresh runs whether or not history was changed.
		PhotoRenderView view = (PhotoRenderView)((RenderSurface)listener.getView()).getRenderer();
		boolean undone = super.onTouchEnd(listener, undoChanges, reinitialize);
		// render in any case
		view.invalidateOrReset();
		return undone;
	}

	@Override
	public boolean onLongPress(PanZoomListener listener) {
		// if the hit object is already selected, commit the selection
		if (!reselect() && selectedId != 0)
			commitSelection();
		return true;
	}
	
	
	/**
	 * Switches selection, if necessary. Returns true when selection was changed.
	 * @return
	 */
	
	public boolean reselect()
	{
		// setSelectedIndex is called only when the index actually differs.
		if (selectedId != owner.getSelectedIndex())
			owner.setSelectedIndex(selectedId);
		else
			return false;
		return true;
	}

	
	@Override
	public boolean onDoubleTap(PanZoomListener listener) {
		// A double tap selects the object if needed and always opens its menu.
		if (selectedId == 0)
			return false;
		
		reselect();
		commitSelection();
		return true;
	}
	
	
	
	/**
	 * Commits the current selection.
	 */
	
	public void commitSelection()
	{
		owner.showObjectMenu(selectedId);
	}
}
