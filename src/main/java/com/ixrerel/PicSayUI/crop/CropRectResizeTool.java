package com.ixrerel.PicSayUI.crop;

import IxraRio.CGPoint;
import IxraRio.CGRect;
import app.view.Graphics;

import com.ixrerel.PicSay.FloatPoint;
import com.ixrerel.PicSay.FloatRect;
import com.ixrerel.PicSay.Filters.CropFilter;
import com.ixrerel.PicSay.Filters.CropParams;
import com.ixrerel.PicSay.Filters.SetCropRectAction;
import com.ixrerel.PicSayUI.Filters.FilterPanel;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.widget.HistoryReader;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.RenderSurface;

/**
 * Drags a crop rect edge, corner or middle handle, keeping any aspect constraint and staying
 * inside the image, including when the image is rotated.
 */
public class CropRectResizeTool extends HistoryReader {

	CropView2 controller;
	FilterPanel cropView;
	HistoryDocument editor;
	
	int anchorX, anchorY;
	
	boolean touchInside;

	/**
	 * Set by hitTest to the handle position in view coordinates. On the start pass it becomes the
	 * offset from the touch to the handle.
	 */
	final CGPoint dragOrigin = new CGPoint();
	
	@Override
	public float hitTest(PanZoomListener panzoom, float x, float y, float r, int shiftKeys) {
		if (shiftKeys == 0) {

			FloatRect crop = getCropFilter().rect;
			CGRect r0 = new CGRect(panzoom.toViewRect(crop.left, crop.top, crop.right, crop.bottom));

			//	ignore touches too far outside the crop rect
			CGRect in = CGRect.inset(Graphics.bounds, r0, -48, -48);
			// Touches more than 48 px outside the rect never grab it.
			if (x < in.x || y < in.y || x > in.x + in.width || y > in.y + in.height) return -1;
			
			//	touches in the inner area don't grab a handle
			CGRect r1 = CGRect.inset(Graphics.bounds, r0, 24, 24);
			// The 24 px inset is grown back to at least min(64, size), centred. Width 80 gives an
			// inset of 32, widened to 64 with x moved back 16. Touches there return -1.
			float min, delta;
			min = Math.min(64, r0.width);
			delta = min - r1.width;
			if (delta > 0) {
				r1.x -= delta / 2;
				r1.width += delta;
			}
			min = Math.min(64, r0.height);
			delta = min - r1.height;
			if (delta > 0) {
				r1.y -= delta / 2;
				r1.height += delta;
			}
			if (x >= r1.x && y >= r1.y && x < r1.x + r1.width && y < r1.y + r1.height) return -1;

			//	for small rects, use a quarter inset as the inner area
			min = 96;
			// Under 96 px, handle zones become the outer quarters: width 80 gives a 40 px middle
			// starting at x+20.
			if (r0.width < min) {
				delta = r0.width / 4;
				r1.x = r0.x + delta;
				r1.width = r0.width - delta * 2;
			}
			if (r0.height < min) {
				delta = r0.height / 4;
				r1.y = r0.y + delta;
				r1.height = r0.height - delta * 2;
			}
			
			//	pick the handle from where the touch is
			if (x < r1.x) {
				// Left of the inner area picks the left edge (-1), right of it the right edge (1),
				// and between picks the middle (0). x snaps onto that handle.
				anchorX = -1;
				x = r0.x;
			} else if (x >= r1.x + r1.width) {
				anchorX = 1;
				x = r0.x + r0.width;
			} else {
				anchorX = 0;
				x = r0.x + r0.width / 2;
			}

			if (y < r1.y) {
				anchorY = -1;
				y = r0.y;
			} else if (y >= r1.y + r1.height) {
				anchorY = 1;
				y = r0.y + r0.height;
			} else {
				anchorY = 0;
				y = r0.y + r0.height / 2;
			}
			
			//	remember the handle position
			dragOrigin.set(x,y);
			return 0;
		}
		return -1;
	}

	/**
	 * Finds the farthest point along the line from (x1,y1) towards (x2,y2) where it crosses
	 * an edge of the quad in table; returns false if there is none.
	 */
	public static boolean segmentIntersect( float x1, float y1, float x2, float y2, float[] table, CGPoint p) {
		
		float tmin = 0;

		float dx1 = x2 - x1;
		float dy1 = y2 - y1;
		if (dx1 == 0 && dy1 == 0) return false;

		// Edges run from the last corner (table[6..7]) through the four x,y pairs. Parallel edges
		// give nume_b == 0 and are skipped.
		float x3 = table[6], y3 = table[7];
		for (int i = 0; i < 8; i+=2) {
			
			float x4 = table[i+0], y4 = table[i+1];
		
			//	lines
			float dx2 = x4 - x3;
			float dy2 = y4 - y3;
	
			float nume_a = (y1 - y3) * dx2 - (x1 - x3) * dy2;
			float nume_b = dy2 * dx1 - dx2 * dy1;
			float ta = nume_a / nume_b;
			
			// Only positive t with this sign pattern counts. t is not capped at 1, so the point
			// may lie beyond (x2,y2).
			if (nume_a < 0 && nume_b < 0 && ta > tmin) tmin = ta;
			
			x3 = x4;
			y3 = y4;
		}
			
		//	no crossing found
		if (tmin <= 0) return false;
		
		//	crossing point
		if (p != null) {
			p.x = x1 + dx1 * tmin;
			p.y = y1 + dy1 * tmin;
		}
		return true;
	}

	CropParams getCropFilter() {
		return (CropParams)editor.getOwner();
	}

	public CropRectResizeTool bind(CropView2 controller, FilterPanel cropView, HistoryDocument editor) {
		this.controller = controller;
		this.cropView = cropView;
		this.editor = editor;
		return this;
	}

	@Override
	public boolean onTouchStart(PanZoomListener panzoom) {

		controller.setAspectMode(2, -3);
		
		//	check if the crop rect is fully on screen
		CGRect screenRect = panzoom.getContentRect();
		FloatRect cropRect = getCropFilter().rect;
		CGRect viewRect = panzoom.toViewRect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
		touchInside = CGRect.contains(screenRect, viewRect);
		return true;
	}

	@Override
	public boolean onTouchMove(PanZoomListener panzoom, boolean start) {

		CropView2 controller = (CropView2)((RenderSurface)panzoom.getView()).getRenderer();

		//	get change reference
		SetCropRectAction resizer;
		CropFilter editor = (CropFilter)this.editor;
		if (start) {
	
			//	store the handle position relative to the touch point
			CGPoint previous = panzoom.getPreviousTouchPoint();
			// Keeps the handle where it was relative to the finger, so the edge does not jump to
			// the touch.
			dragOrigin.x -= previous.x;
			dragOrigin.y -= previous.y;
			
			//	begin
			editor.resetAndStart();
			editor.addChange(resizer = new SetCropRectAction());
			
		} else {
			resizer = (SetCropRectAction)editor.getPendingList().last();
			editor.flushPending();
		}

		//	get view state to update
		CropView2.CropState state = controller.current();
		
		//	on start, animate the scale
		if (start) this.controller.animateScale(0.6f, -3);
		
		//	update crop box
		float aspect = -1;
		
		//	get current point plus the handle offset, in image coordinates
		CGPoint touch = panzoom.getTouchPoint();
		CGPoint p = panzoom.toContentPoint(touch.x + dragOrigin.x, touch.y + dragOrigin.y);

		int anchorX = this.anchorX;
		int anchorY = this.anchorY;
		
		//	calculate rect from this
		CropParams crop = getCropFilter();
		FloatRect r = getCropFilter().rect;
		float x, y, w, h;

		//	the fixed edge (or center) the rect is sized from
		float x0, y0;

		//	the actual width/height sizing
		if (anchorX == 0) {
			// A middle handle keeps the width, and x0 becomes the centre the ratio resizes around.
			x = r.left;
			w = r.right;
			x0 = r.left + r.right / 2;
		} else {
			if (anchorX > 0) {
				x0 = r.left;
				w = p.x - r.left;
			} else {
				w = r.right + (r.left - p.x);
				x0 = r.left + r.right;
			}
			// Dragging past the opposite edge flips the handle. With left=100, width=50 and right
			// handle at p.x=80, w=20, x=80 and the handle becomes left.
			if (w < 0) {
				w = -w;
				anchorX = -anchorX;
				aspect = 0;
			}
			x = anchorX > 0 ? x0 : p.x;
		}

		if (anchorY == 0) {
			y = r.top;
			h = r.bottom;
			y0 = r.top + r.bottom / 2;
		} else {
			if (anchorY > 0) {
				y0 = r.top;
				h = p.y - r.top;
			} else {
				h = r.bottom + (r.top - p.y);
				y0 = r.top + r.bottom;
			}
			if (h < 0) {
				h = -h;
				anchorY = -anchorY;
				aspect = 0;
			}
			y = anchorY > 0 ? y0 : p.y;
		}

		//	make sure aspect ratio is OK
		int constrain = crop.constrain;
		if (constrain != 0) {
			
			boolean cropPortrait = r.right < r.bottom, dragPortrait = w < h;

			//	decide whether the ratio is applied in portrait
			FloatPoint toad = crop.constrainAspectRatio;
			boolean resultPortrait = toad.y > toad.x;
			// Edge handles follow the current rect's orientation. Constrain 3 always flips it, and
			// constrain 1 flips it for a tall drag.
			if (anchorX == 0 || anchorY == 0) {
				if (cropPortrait) resultPortrait = !resultPortrait;
			} else if (constrain == 3) {
				resultPortrait = !resultPortrait;
			} else if (constrain == 1 && dragPortrait) {
				resultPortrait = !resultPortrait;
			}
			
			//	get aspect ratio
			float ratioX = resultPortrait ? toad.y : toad.x;
			float ratioY = resultPortrait ? toad.x : toad.y;
			
			//	fit the other side to the ratio
			float h0 = (w / ratioX);
			float h1 = (h / ratioY);
			// && binds before ||, so a middle vertical handle always refits the height. With 4:3,
			// w=400, h=200: h0=100 beats h1=66.7, so h=300.
			if (h0 > h1 && anchorX != 0 || anchorY == 0) {
				h = h0 * ratioY;
				if (anchorY < 0) y = y0 - h;
				else if (anchorY == 0) y = y0 - h / 2;
			} else {
				w = h1 * ratioX;
				if (anchorX < 0) x = x0 - w;
				else if (anchorX == 0) x = x0 - w / 2;
			}
		}
		
		//	the far edges of the crop box
		float x2 = x + w, y2 = y + h;

		//	bounds the crop box has to stay within
		LayoutItem item = editor.getImage();
		float ixmax = item.width, iymax = item.height;
		float ixmin = 0, iymin = 0;

		//	compensate for rotation, this means intersections against the image planes
		if (crop.angle != 0) {
			
			//	half width of the image
			final float xr = ixmax / 2, yr = iymax / 2;

			//	angle of rotation
			float alpha = (float)Math.toRadians(crop.angle);
			final float sa = (float)Math.sin(alpha), ca = (float)Math.cos(alpha);
			
			//	boundary corners
			float[] table = Graphics.matrixValues;
			// Writes into shared scratch arrays (matrixValues, animator) and overwrites what they
			// held.
			table[0+0] = 0;		table[0+1] = 0;
			table[2+0] = ixmax;	table[2+1] = 0;
			table[4+0] = ixmax;	table[4+1] = iymax;
			table[6+0] = 0;		table[6+1] = iymax;

			//	transform table
			for (int i = 0; i < 8; i+=2) {
				// Rotates the image corners about its centre into the quad the rect must stay
				// inside.
				final float px = table[i+0] - xr;
				final float py = table[i+1] - yr;
			
				table[i+0] = (ca * px + -sa * py) + xr;
				table[i+1] = (sa * px +  ca * py) + yr;
			}
			
			if (constrain != 0) {
				
				//	clip each corner on its line towards the fixed anchor point
				CGPoint isect = Graphics.tempPoint;

				// Each rect corner is traced toward the fixed anchor, and the bounds shrink to
				// where that line leaves the quad.
				if (segmentIntersect(x, y, x0, y0, table, isect)) {
					if (isect.x > ixmin) ixmin = isect.x;
					if (isect.y > iymin) iymin = isect.y;
				}
				if (segmentIntersect(x2, y, x0, y0, table, isect)) {
					if (isect.x < ixmax) ixmax = isect.x;
					if (isect.y > iymin) iymin = isect.y;
				}
				if (segmentIntersect(x2, y2, x0, y0, table, isect)) {
					if (isect.x < ixmax) ixmax = isect.x;
					if (isect.y < iymax) iymax = isect.y;
				}
				if (segmentIntersect(x, y2, x0, y0, table, isect)) {
					if (isect.x > ixmin) ixmin = isect.x;
					if (isect.y < iymax) iymax = isect.y;
				}
			} else {
			
				CGPoint isect = Graphics.tempPoint;
	
				//	horizontal line along the dragged edge
				float ay = (anchorY < 0 ? y2 : y);
				// Unconstrained: clip the dragged horizontal edge, then the vertical one, then one
				// more edge picked by the rotation direction.
				if (anchorX < 0) {
					if (segmentIntersect(x, ay, x2, ay, table, isect) && isect.x > x) {
						ixmin = isect.x;
						ixmax = x2;
					} else {
						ixmax = x2;
						ixmin = x;
					}
				} else if (anchorX > 0 && segmentIntersect(x2, ay, x, ay, table, isect) && isect.x < x2) {
					ixmax = isect.x;
					ixmin = x;
				} else {
					ixmax = x2;
					ixmin = x;
				}
				
				//	vertical line..
				float ax = (anchorX < 0 ? ixmax : ixmin);
				if (anchorY < 0) {
					if (segmentIntersect(ax, y, ax, y2, table, isect) && isect.y > y) {
						iymin = isect.y;
						iymax = y2;
					} else {
						iymax = y2;
						iymin = y;
					}
				} else if (anchorY > 0 && segmentIntersect(ax, y2, ax, y, table, isect) && isect.y < y2) {
					iymax = isect.y;
					iymin = y;
				} else {
					iymax = y2;
					iymin = y;
				}
				
				//	now for the diagonal edge, picked by the rotation direction
				boolean invert = crop.angle > 0;
				float ex = (anchorX < 0 ? ixmin : ixmax);
				float ey = (anchorY < 0 ? iymin : iymax);
				if (anchorX < 0 && (anchorY >= 0 && !invert || anchorY <= 0 && invert)) {
					if (segmentIntersect(ixmin, ey, ixmax, ey, table, isect) && isect.x > ixmin) ixmin = isect.x;
				} else if (anchorX > 0 && (anchorY >= 0 && invert || anchorY <= 0 && !invert)) {
					if (segmentIntersect(ixmax, ey, ixmin, ey, table, isect) && isect.x < ixmax) ixmax = isect.x;
				} else if (anchorY < 0 && (anchorX >= 0 && invert || anchorX <= 0 && !invert)) {
					if (segmentIntersect(ex, iymin, ex, iymax, table, isect) && isect.y > iymin) iymin = isect.y;
				} else if (anchorY > 0 && (anchorX >= 0 && !invert || anchorX <= 0 && invert)
						&& segmentIntersect(ex, iymax, ex, iymin, table, isect) && isect.y < iymax) {
					iymax = isect.y;
				}
			}
		}

		//	fit the box into the bounds
		if (constrain != 0) {

			//	how far the box goes past the bounds
			float dx = ixmin - x;
			if (dx < 0) dx = 0;
			
			float dx1 = x2 - ixmax;
			if (dx1 < 0) dx1 = 0;

			float nw;
			if (anchorX < 0) nw = w - dx;				//	scale keeping the right coord anchored
			else if (anchorX > 0) nw = w - dx1;		//	scale keeping the left coord anchored
			//	scale from the center, by the larger overshoot
			else if (dx >= dx1) nw = w - (dx * 2);
			else nw = w - (dx1 * 2);

			if (nw < 0) nw = 0;

			//	how far the box goes past the bounds
			float dy = iymin - y;
			if (dy < 0) dy = 0;
			
			float dy1 = y2 - iymax;
			if (dy1 < 0) dy1 = 0;

			float nh;
			if (anchorY < 0) nh = h - dy;				//	scale keeping the bottom coord anchored
			else if (anchorY > 0) nh = h - dy1;		//	scale keeping the top coord anchored
			//	scale from the center, by the larger overshoot
			else if (dy >= dy1) nh = h - (dy * 2);
			else nh = h - (dy1 * 2);
			
			if (nh < 0) nh = 0;

			//	keep the aspect ratio with the changed rect
			if (nw != w || nh != h) {
				
				//	scale will take the smallest of w/h and bind the other
				float ix = nw / w;
				float iy = nh / h;

				// Shrinks both sides by the smaller factor to keep the ratio. With w 200→150 and h
				// 100→90, ix=0.75 and h becomes 75.
				if (ix < iy) {
					h *= ix;
					
					if (anchorY < 0) y = y0 - h;
					else if (anchorY == 0) y = y0 - h / 2;
					
					//	now for the bounds
					if (anchorX < 0) {
						w = nw;
						x = ixmin;
					} else  if (anchorX > 0) {
						x = ixmax - nw;
						w = nw;
					} else if (dx >= dx1) {
						w = nw;
						x = ixmin;
					} else {
						x = ixmax - nw;
						w = nw;
					}
					
				} else {
					w *= iy;
					
					if (anchorX < 0) x = x0 - w;
					else if (anchorX == 0) x = x0 - w / 2;
					
					//	now for the bounds
					if (anchorY < 0) {
						h = nh;
						y = iymin;
					} else  if (anchorY > 0) {
						y = iymax - nh;
						h = nh;
					} else if (dy >= dy1) {
						h = nh;
						y = iymin;
					} else {
						y = iymax - nh;
						h = nh;
					}
				}
			}
			
		} else {

			//	how far we move in x
			float dx = ixmin - x;
			// Unconstrained sides shrink to fit, but never below 1 px.
			if (dx > 0) {
				float nw = w - dx;
				w = nw < 1 ? 1 : nw;
			} else {
				//	now for the right side
				dx = x2 - ixmax;
				if (dx > 0) {
					w -= dx;
					if (w < 1) {
						w = 1;
						ixmin = ixmax - 1;
					} else ixmin = x;
				} else ixmin = x;
			}
			
			//	min width
			if (w < 0) w = 0;

			//	how far we move in y
			float dy = iymin - y;
			if (dy > 0) {
				float nh = h - dy;
				h = nh < 1 ? 1 : nh;
				y = iymin;
			}
			
			//	now for bottom
			dy = y2 - iymax;
			if (dy > 0) {
				h -= dy;
				if (h < 1) {
					h = 1;
					y = iymax - 1;
				}
			}
			
			//	min height
			if (h < 0) h = 0;
			// Every branch above leaves ixmin as the rect's left edge.
			x = ixmin;
		}
		
		//	update rect
		resizer.setRect(x, y, w, h);
		editor.snapshotPending();
	
		//	crop rect
		FloatRect cropRect = getCropFilter().rect;

		//	flag when the orientation of the ratio flipped
		if (constrain != 0 && crop.constrainAspectRatio.x != crop.constrainAspectRatio.y) {
			// -4 tells the view the ratio's orientation flipped during this drag.
			CGRect v = state.getCropRect();
			boolean cropPortrait = v.width < v.height;
			if (cropPortrait != (cropRect.right < cropRect.bottom)) {
				aspect = -4;
			}
		}
		
		controller.setCropRect(cropRect, aspect);

		if (touchInside) controller.setUpdateMode(1);
		
		//	re-layout
		controller.refresh();
		
		//	update size indicator
		if (cropView != null) {
			// The size label is updated only when a panel was bound.
			com.ixrerel.PicSayUI.crop.CropFilter host = (com.ixrerel.PicSayUI.crop.CropFilter)cropView.getHost();
			host.cropLabel.setDimensions(w, h);
		}
		
		return true;
	}

	@Override
	public boolean onTouchEnd(PanZoomListener panzoom, boolean start, boolean undo) {
		// On the start pass, undo discards the history change and otherwise commits it. The later
		// pass only resets the aspect mode.
		if (start) {
			HistoryDocument e = editor;
			if (undo) e.clearAndStop();
			else e.resetAndStop();
		} else {
			controller.setAspectMode(0, -3);
		}
		return true;
	}

	@Override
	public boolean isEnabled() { return true; }
}
