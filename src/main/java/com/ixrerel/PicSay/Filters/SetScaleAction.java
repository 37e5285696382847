/*
 * Sets the crop scale of a CropFilter, then moves the crop rect to its current center keeping its
 * width and height; an unchanged scale on a filter that is not dirty is skipped.
 */
package com.ixrerel.PicSay.Filters;

import com.ixrerel.PicSay.Action.SCKeyPSRectAction;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.SCKeyFloatAction;
import com.ixrerel.Shared.SCKeyValueAction;

import java.io.IOException;

public class SetScaleAction extends BaseAction {
	/**
	 * No setter here; the value arrives through canWrite.
	 */
	float scale;

	@Override
	public void onPrepare(HistoryDocument document) {
		final CropFilter filter = (CropFilter)document;
		final CropParams start = filter.getStartParams();
		
		final boolean dirty = filter.isDirty();
		if (!dirty) {
			if (scale == start.scale) return;
		}
		final CropParams c = filter.getCurrentParams();
		
		filter.checkVersion(this);
		SCKeyValueAction.applyTo(filter, SCKeyFloatAction.class, "scale");
		// Stored before moveRect runs, so moveRect is called with the new scale already in the
		// params.
		c.scale = scale;
		
		SCKeyValueAction.applyTo(filter, SCKeyPSRectAction.class, "rect");
		filter.moveRect(c.center.x, c.center.y, c.rect.right, c.rect.bottom);
	}

	@Override
	public boolean canWrite(HistoryDocument document, DataStream data) {
		if (!super.canWrite(document, data)) return false;
		scale = data.readFloat();
		return true;
	}
	
	@Override
	public void write(HistoryDocument document, DataStream data) throws IOException {
		super.write(document, data);
		data.writeFloat(scale);
	}
}
