/*
 * Records the selected layer's position through ObjectPositionAction.pushPosition, then takes a
 * copy of that layer, registers this action with it through onTick and calls render on it. The
 * layer is cast to PictureItem, so the selected object must be one.
 */
package com.ixrerel.PicSay.Action;

import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.PictureItem;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.HistoryDocument;

public class ResetTransformObjectAction extends BaseAction {

	@Override
	public void onPrepare(HistoryDocument document) {
		ObjectSelectionController doc = (ObjectSelectionController)document;
		doc.checkVersion(this);

		ObjectPositionAction.pushPosition(doc);

		int index = doc.getSelectedIndex();
		PicDocument pic = (PicDocument)doc.getOwnerObject();
		PictureItem obj = (PictureItem)pic.getLayerCopy(index);
		obj.onTick(this, doc);
		obj.render();
	}
	
}
