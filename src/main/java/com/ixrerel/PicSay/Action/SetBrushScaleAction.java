/*
 * Sets the scale on a filter's brush snapshot and pushes the previous value as a
 * SetBrushScaleAction when canSkip allows. It reaches the settings the same way SetBrushAction
 * does and takes fs.getStrength as the old value. Settings that are not a BrushSnapshot are
 * copied, and the copy is installed on the owner. The scale is persisted as one float.
 */
package com.ixrerel.PicSay.Action;

import com.ixrerel.PicSayUI.Filters.BrushSnapshot;
import com.ixrerel.PicSayUI.Filters.FilterSettings;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.LayoutItem;

import java.io.IOException;

public class SetBrushScaleAction extends BaseAction implements Transformable {

	float scale;
	
	public SetBrushScaleAction() {
	}
	
	public SetBrushScaleAction setScale(float value) {
		this.scale = value;
		return this;
	}
	
	@Override
	public void onPrepare(HistoryDocument document) {
		LayoutItem owner;
		
		if (document instanceof ProxyHolder) {
			owner = ((ProxyHolder)document).getProxy();
		} else {
			owner = (LayoutItem)document.getOwner();
		}
		
		FilterSettings fs = (FilterSettings)owner.getOwner();
		float oldValue = fs.getStrength();
		
		// Does nothing when the document is not dirty and the scale is unchanged, so setting the
		// same value again adds no history.
		if (document.isDirty() || this.scale != oldValue) {
			if (document.canSkip()) {
				BaseAction skip = new SetBrushScaleAction().setScale(oldValue);
				document.removeChange(skip);
			}
	
			BrushSnapshot snapshot;
	
			if (fs instanceof BrushSnapshot) {
				snapshot = (BrushSnapshot)fs;
			} else {
				snapshot = (BrushSnapshot)fs.copy();
				owner.setOwner(snapshot);
			}
    		snapshot.setScale(this.scale);
		}
	}

	@Override
	public boolean canWrite(HistoryDocument document, DataStream stream) {
		this.scale = stream.readFloat();
		// A zero or negative scale rejects the record.
		return this.scale > 0;
	}
	
	@Override
	public void write(HistoryDocument document, DataStream stream) throws IOException {
		stream.writeFloat(this.scale);
	}
}
