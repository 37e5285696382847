/*
 * Drags a CropFilter's crop rectangle by an offset from its start position and keeps it inside the
 * image, whose size is multiplied by the start scale. A straightened rectangle is checked through
 * its rotated bounding box, and the push needed is turned back into the rectangle's own axes. The
 * rect key is recorded before the current params change, then center and size are resynced.
 */
package com.ixrerel.PicSay.Filters;

import android.graphics.RectF;

import app.view.Graphics;
import com.ixrerel.PicSay.Action.SCKeyPSRectAction;
import com.ixrerel.PicSay.FloatRect;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.SCKeyValueAction;

import java.io.IOException;

public class CropRectMoveAction extends BaseAction {
	/**
	 * Displacement from the start rect's top-left; in the rect, right and bottom hold width and
	 * height.
	 */
	public float offsetX, offsetY;
	
	public void setOffset(float x, float y, HistoryDocument document) {
		this.offsetX = x;
		this.offsetY = y;
	}

	@Override
	public void onPrepare(HistoryDocument document) {
		final CropFilter filter = (CropFilter)document;
		final CropParams start = filter.getStartParams();
		
		final boolean firstSync = filter.isDirty();
		if (!firstSync && offsetX == 0 && offsetY == 0) return;
		
		final LayoutItem img = filter.getImage();
		float w = img.width;
		float h = img.height;
		final float scale = start.scale;
		if (scale != 1) {
			w *= scale;
			h *= scale;
		}
		
		float x = start.rect.left + offsetX;
		float y = start.rect.top + offsetY;
		final float angle = start.angle;
		if (angle == 0) {
			// Clamped so the full width fits; e.g. image width 100, rect width 40 and x 70 give x
			// 60, while in-range values round to whole pixels.
			if (x < 0) x = 0;
			else if (x + start.rect.right > w) x = w - start.rect.right;
			else x = Math.round(x);
			
			if (y < 0) y = 0;
			else if (y + start.rect.bottom > h) y = h - start.rect.bottom;
			else y = Math.round(y);
		}
		else {
			final float ox = w/2, oy = h/2;
			final float radians = (float)Math.toRadians(angle);
	    	final float sin = (float)Math.sin(radians);
	    	final float cos = (float)Math.cos(radians);
	    	
	    	final float[] points = Graphics.matrixValues;
	    	// Corners as x,y pairs in the order top-left, top-right, bottom-right, bottom-left;
	    	// this array and tempRectF are shared scratch buffers overwritten here.
	    	points[0] =
	    	points[6] = x;
	    	points[1] =
	    	points[3] = y;
	    	points[2] =
	    	points[4] = x + start.rect.right;
	    	points[5] =
	    	points[7] = y + start.rect.bottom;
	    	
	    	// Rotate the rect's corners around the image center
	    	for (int i = 0; i < 8; i += 2) {
	    		final float px = points[i + 0] - ox,
	    						py = points[i + 1] - oy;
	    		points[i + 0] = px * cos + py * sin + ox;
	    		points[i + 1] = px * -sin + py * cos + oy;
	    	}
	    	
			final RectF r = Graphics.tempRectF;
			r.set(points[0], points[1], points[0], points[1]);
			r.union(points[2], points[3]);
			r.union(points[4], points[5]);
			r.union(points[6], points[7]);
			
			// Reuses points[0] and points[1] as the shift that brings the bounding box back
			// inside, fixing at most one side per axis.
			points[0] = points[1] = 0;
			if (r.left < 0) {
				points[0] = -r.left;
			}
			else if (r.right > w) {
				points[0] = w - r.right;
			}
			
			if (r.top < 0) {
				points[1] = -r.top;
			}
			else if (r.bottom > h) {
				points[1] = h - r.bottom;
			}
			
			final float dx = points[0],
							dy = points[1];
			
			// Rotates the image-space shift back into the rectangle's unrotated frame, the inverse
			// of the corner rotation.
			x += dx * cos + dy * -sin;
			y += dx * sin + dy * cos;
		}

		if (!firstSync) {
			if (x == start.rect.left && y == start.rect.top)
				return;
		}
		
		final CropParams c = filter.getCurrentParams();
		
		filter.checkVersion(this);
		SCKeyValueAction.applyTo(filter, SCKeyPSRectAction.class, "rect");
		
		final FloatRect r = c.rect;
		r.left = x;
		r.top = y;
		filter.syncCenterAndSize();
	}
	
	@Override
	public boolean canWrite(HistoryDocument document, DataStream data) {
		// Reads the two floats in the order write stores them.
		offsetX = data.readFloat();
		offsetY = data.readFloat();
		return true;
	}
	
	@Override
	public void write(HistoryDocument document, DataStream data) throws IOException {
		data.writeFloat(offsetX);
		data.writeFloat(offsetY);
	}
}
