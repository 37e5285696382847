/*
 * Sets the straighten angle of a CropFilter and fits the crop rect around its center using the
 * stored size; an unchanged angle on a filter that is not dirty is skipped.
 */
package com.ixrerel.PicSay.Filters;

import com.ixrerel.PicSay.Action.SCKeyPSRectAction;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.SCKeyFloatAction;
import com.ixrerel.Shared.SCKeyValueAction;

import java.io.IOException;

public class SetStraightenAngleAction extends BaseAction {
	float angle;
	
	public void setAngle(float angle) {
		this.angle = angle;
	}

	@Override
	public void onPrepare(HistoryDocument document) {
		final CropFilter filter = (CropFilter)document;
		final CropParams start = filter.getStartParams();
		
		final boolean dirty = filter.isDirty();
		// A dirty filter always continues, even with the same angle.
		if (!dirty) {
			if (angle == start.angle) return;
		}
		final CropParams c = filter.getCurrentParams();
		
		filter.checkVersion(this);
		// Both keys are recorded before their values change, and the angle is set before
		// fitCropRect so it runs with the new angle in the params.
		SCKeyValueAction.applyTo(filter, SCKeyFloatAction.class, "angle");
		c.angle = angle;
		
		SCKeyValueAction.applyTo(filter, SCKeyPSRectAction.class, "rect");
		filter.fitCropRect(c.center.x, c.center.y, c.size.width, c.size.height);
	}
	
	@Override
	public boolean canWrite(HistoryDocument document, DataStream data) {
		if (!super.canWrite(document, data)) return false;
		// Reads the angle after the base data, matching write.
		angle = data.readFloat();
		return true;
	}
	
	@Override
	public void write(HistoryDocument document, DataStream data) throws IOException {
		super.write(document, data);
		
		data.writeFloat(angle);
	}
}
