/*
 * Moves the selected layer by a stored float offset. Before changing a copy of the layer, it
 * records the layer's prior position through ObjectPositionAction.pushPosition. The offset is
 * persisted as two floats, x then y, and canWrite reads them back in the same order.
 */
package com.ixrerel.PicSay.Action;

import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;

import java.io.IOException;

public class ObjectMoveAction extends BaseAction {

	public float offsetX;
	public float offsetY;
	
	public void setOffset(float x, float y, HistoryDocument doc) {
		offsetX = x;
		offsetY = y;
	}

	@Override
	public void onPrepare(HistoryDocument document) {
		ObjectSelectionController doc = (ObjectSelectionController)document;
		// A zero offset on a document that is not dirty does nothing, so no position snapshot is
		// pushed for it.
		if (!doc.isDirty() && offsetX == 0 && offsetY == 0)
			return;
		
		doc.checkVersion(this);
		ObjectPositionAction.pushPosition(doc);
		int index = doc.getSelectedIndex();
		PicDocument pic = (PicDocument)doc.getOwnerObject();
		Drawable2 obj = (Drawable2)pic.getLayerCopy(index);
		obj.onTick(this, doc);
		
		// The offset is applied only to the copy returned by getLayerCopy, after onTick has
		// registered this action with it.
		obj.translate(offsetX, offsetY);
	}

	@Override
	public boolean canWrite(HistoryDocument document, DataStream stream) {
		offsetX = stream.readFloat();
		offsetY = stream.readFloat();
		return true;
	}
	
	@Override
	public void write(HistoryDocument document, DataStream stream) throws IOException {
		stream.writeFloat(offsetX);
		stream.writeFloat(offsetY);
	}

}
