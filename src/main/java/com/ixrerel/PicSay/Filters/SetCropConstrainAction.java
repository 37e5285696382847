/*
 * Sets a CropFilter's aspect-ratio constraint mode and ratio, then reshapes the crop rectangle to
 * that ratio around its current center. Current params are fetched and the version checked at most
 * once, and each key is recorded before its value changes. Mode 0 stores the values without
 * reshaping; modes 2 and 3 fix the orientation, and other modes follow the rectangle's shape.
 */
package com.ixrerel.PicSay.Filters;

import com.ixrerel.PicSay.FloatPoint;
import com.ixrerel.PicSay.FloatRect;
import com.ixrerel.PicSay.Action.SCKeyPSPointAction;
import com.ixrerel.PicSay.Action.SCKeyPSRectAction;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.SCKeyIntAction;
import com.ixrerel.Shared.SCKeyValueAction;

import java.io.IOException;

public class SetCropConstrainAction extends BaseAction {
	public int constrain = 0;
	public final FloatPoint constrainAspectRatio = new FloatPoint();
	
	/**
	 * Returns this so the call can be chained.
	 */
	public SetCropConstrainAction setConstrain(int constrain, float x, float y) {
		this.constrain = constrain;
		constrainAspectRatio.set(x, y);
		return this;
	}

	@Override
	public void onPrepare(HistoryDocument document) {
		final CropFilter filter = (CropFilter)document;
		final CropParams start = filter.getStartParams();
		
		// c stays the start params until a change needs the current ones; dirty marks that switch.
		CropParams c = start;
		boolean dirty = false;
		if (constrain != start.constrain) {
			c = filter.getCurrentParams();
			filter.checkVersion(this);
			SCKeyValueAction.applyTo(filter, SCKeyIntAction.class, "constrain");
			c.constrain = constrain;
			dirty = true;
		}
		
		final float cw = constrainAspectRatio.x;
		final float ch = constrainAspectRatio.y;
		if (!FloatPoint.isEqual(constrainAspectRatio, c.constrainAspectRatio)) {
			if (!dirty) {
				c = filter.getCurrentParams();
				filter.checkVersion(this);
				dirty = true;
			}
			SCKeyValueAction.applyTo(filter, SCKeyPSPointAction.class, "constrainAspectRatio");
			c.constrainAspectRatio.set(cw, ch);
		}

		// Nothing changed, or mode 0: the rectangle keeps its shape.
		if (!dirty || constrain == 0) {
			return;
		}

		final FloatRect r = c.rect;
		
		// Keep the current area while matching the aspect ratio
		final double aspectRatio = Math.sqrt((r.right * r.bottom) / (cw * ch));
		// E.g. a 100x100 rect with ratio 4:3 gives factor sqrt(10000/12), about 28.87, so about
		// 115.5x86.6, still an area of 10000.
		float w = (float)(cw * aspectRatio);
		float h = (float)(ch * aspectRatio);

		boolean landscape;
		if (constrain == 2) landscape = false;
		else if (constrain == 3) landscape = true;
		else {
			// A square rect takes its orientation from the image; e.g. an image 300 wide and 400
			// high makes landscape true and swaps the size to 86.6x115.5.
			if (r.bottom == r.right) {
				LayoutItem img = filter.getImage();
				landscape = img.height > img.width;
			}
			else landscape = (r.bottom > r.right);
		}
		
		if (landscape) {
			final float t = w;
			w = h;
			h = t;
		}

		SCKeyValueAction.applyTo(filter, SCKeyPSRectAction.class, "rect");
		filter.fitCropRect(c.center.x, c.center.y, w, h);
		filter.syncCenterAndSize();
	}

	@Override
	public boolean canWrite(HistoryDocument document, DataStream data) {
		if (!super.canWrite(document, data)) return false;
		// Reads the fields in the order write stores them, after the base data.
		constrain = data.getSize();
		constrainAspectRatio.x = data.readFloat();
		constrainAspectRatio.y = data.readFloat();
		return true;
	}
	
	@Override
	public void write(HistoryDocument document, DataStream data) throws IOException {
		super.write(document, data);
		data.writeInt(constrain);
		data.writeFloat(constrainAspectRatio.x);
		data.writeFloat(constrainAspectRatio.y);
	}
}
