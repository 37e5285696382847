/*
 * Changes the selected layer index. Before setting the new index it pushes a SelectObjectAction
 * holding the old one, unless the top history item is already a SelectObjectAction, so consecutive
 * selections share one restore point. The index is persisted as a single int.
 */
package com.ixrerel.PicSay.Action;

import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;

import java.io.IOException;

public class SelectObjectAction extends BaseAction implements Countable {

	public int objectIndex;

	@Override
	public int getCount() {
		return objectIndex;
	}

	public SelectObjectAction setObjectIndex(int idx) {
		this.objectIndex = idx;
		return this;
	}
	
	@Override
	public void onPrepare(HistoryDocument document) {
		ObjectSelectionController doc = (ObjectSelectionController)document;
		int oldIndex = doc.getSelectedIndex();
		if (doc.canSkip()) {
			BaseAction skip = doc.getTopItem();
			if (skip == null || skip.getClass() != SelectObjectAction.class) {
				SelectObjectAction a = new SelectObjectAction();
				a.objectIndex = oldIndex;
				skip = a;
			}
			doc.removeChange(skip);
		}
		doc.setSelectedIndex(objectIndex);
	}

	@Override
	public boolean canWrite(HistoryDocument document, DataStream stream) {
		objectIndex = stream.getSize();
		// A negative index rejects the record.
		return objectIndex >= 0;
	}
	
	@Override
	public void write(HistoryDocument document, DataStream stream) throws IOException {
		stream.writeInt(objectIndex);
	}

	@Override
	public boolean isUndoable(HistoryDocument document) {
		return true;
	}
}
