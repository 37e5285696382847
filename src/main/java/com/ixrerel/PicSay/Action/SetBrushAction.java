/*
 * Replaces the brush in a filter's settings and, when canSkip allows, pushes the previous brush as
 * a SetBrushAction. The settings are reached through the proxy when the document is a ProxyHolder,
 * otherwise through the document owner. Settings that are not already a BrushSnapshot are copied
 * first, and the copy is installed as the owner before the brush is set.
 */
package com.ixrerel.PicSay.Action;

import com.ixrerel.PicSayUI.Filters.BrushSettings;
import com.ixrerel.PicSayUI.Filters.BrushSnapshot;
import com.ixrerel.PicSayUI.Filters.FilterSettings;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.LayoutItem;

import java.io.IOException;

public class SetBrushAction extends BaseAction implements Transformable {

	BrushSettings brush;
	
	public SetBrushAction() {
	}
	
	public SetBrushAction setBrush(BrushSettings value) {
		if (value != null) {
			// A null value leaves any earlier brush in place, and a non-null one is kept through
			// retain.
			brush = value.retain();
		}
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
		BrushSettings oldValue = fs.getEffect();
		
		if (document.canSkip()) {
			// The top history item is not checked here, so each call with canSkip true pushes the
			// old brush.
			BaseAction skip = new SetBrushAction().setBrush(oldValue);
			document.removeChange(skip);
		}

		BrushSnapshot snapshot;

		if (fs instanceof BrushSnapshot) {
			snapshot = (BrushSnapshot)fs;
		} else {
			snapshot = (BrushSnapshot)fs.copy();
			owner.setOwner(snapshot);
		}
		snapshot.setBrush(brush);
	}

	@Override
	public boolean canWrite(HistoryDocument document, DataStream stream) {
		brush = BrushSettings.read(document, stream);
		// A brush read from the stream is entered before use, and a null brush is accepted.
		if (brush != null) brush.enter();
		return true;
	}
	
	@Override
	public void write(HistoryDocument document, DataStream stream) throws IOException {
		BrushSettings.write(brush, document, stream);
	}
}
