/*
 * Sets a CropFilter's crop rectangle to a given position and size, rounding the size up to whole
 * pixels of at least one, and skips the change when the filter is not dirty and nothing differs.
 */
package com.ixrerel.PicSay.Filters;

import com.ixrerel.PicSay.FloatRect;
import com.ixrerel.PicSay.Action.SCKeyPSRectAction;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.SCKeyValueAction;

import java.io.IOException;

public class SetCropRectAction extends BaseAction {
	/**
	 * left and top hold the position, right and bottom the width and height.
	 */
	final FloatRect rect = new FloatRect();
	
	public void setRect(float x, float y, float width, float height) {
		rect.set(x, y, width, height);
	}

	@Override
	public void onPrepare(HistoryDocument document) {
		final CropFilter filter = (CropFilter)document;
		final LayoutItem img = filter.getImage();
		final float imgW = img.width;
		final float imgH = img.height;
		
		final FloatRect start = filter.getStartParams().rect;
		
		float x = rect.left;
		float y = rect.top;
		// Negative sizes count by magnitude; e.g. width -0.3 becomes 0.3 and rounds up to 1, and
		// 2.2 becomes 3.
		float w = Math.abs(rect.right);
		float h = Math.abs(rect.bottom);
		
		w = (float)Math.ceil(w);
		if (w < 1) w = 1;

		h = (float)Math.ceil(h);
		if (h < 1) h = 1;
		
		if (!filter.isDirty()) {
			if (x == start.left && y == start.top && w == start.right && h == start.bottom) return;
		}
		
		final CropParams c = filter.getCurrentParams();
		
		filter.checkVersion(this);
		// The rect key is recorded before the current params change, then center and size follow
		// the new rect.
		SCKeyValueAction.applyTo(filter, SCKeyPSRectAction.class, "rect");
		c.rect.set(x, y, w, h);
		filter.syncCenterAndSize();
	}

	@Override
	public boolean canWrite(HistoryDocument document, DataStream data) {
		if (!super.canWrite(document, data)) return false;
		// Reads the four floats in the order write stores them, after the base data.
		rect.left = data.readFloat();
		rect.top = data.readFloat();
		rect.right = data.readFloat();
		rect.bottom = data.readFloat();
		return true;
	}
	
	@Override
	public void write(HistoryDocument document, DataStream data) throws IOException {
		super.write(document, data);
		data.writeFloat(rect.left);
		data.writeFloat(rect.top);
		data.writeFloat(rect.right);
		data.writeFloat(rect.bottom);
	}
}
