/*
 * Deletes the selected object and pushes an AddObjectAction that puts it back at its old position.
 * The object's slot in the layer table is cleared, its id is removed from the main layer, and the
 * selection is reset to 0.
 */
package com.ixrerel.PicSay.Action;

import com.ixrerel.PicSay.IntList;
import com.ixrerel.PicSay.NodeTable;
import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.BaseAction;

public class DeleteSelectedObjectAction extends BaseAction implements Countable
{
	@Override
	public int getCount()
	{
		return 0;
	}

	@Override
	public void onPrepare(HistoryDocument owner)
	{
		ObjectSelectionController controller = (ObjectSelectionController)owner;
		controller.checkVersion(this);

		int id = controller.getSelectedIndex();
		PicDocument doc = (PicDocument)controller.getOwner();
		final int mainLayerId = doc.getMainLayerId();
		IntList parent = (IntList)doc.getLayer(mainLayerId);

		int index = parent.indexOf(id);
		if(owner.canSkip())
		{
			// create add action from parent layer
			{
				BaseAction item = controller.getTopItem();
				// The AddObjectAction on top is reused only if both its position and its id match;
				// otherwise a new one wraps the current object at its index.
				if((item == null) || (item.getClass() != AddObjectAction.class) ||
						(((AddObjectAction)item).insertIndex != index) || (((AddObjectAction)item).layer.id != id))
					item = new AddObjectAction().setObjectAt((Drawable2)doc.getLayer(id), index);

				controller.removeChange(item);
			}
		}

		// delete object and its entry in the main layer
		doc = (PicDocument)controller.getOwnerObject();
		NodeTable tree = doc.getWritableLayers();
		tree.clearSlot(id);
		// An id missing from the main layer, at index -1, still has its slot cleared, but no list
		// entry is removed.
		if(index != -1)
			((IntList)doc.getLayerCopy(mainLayerId)).removeAt(index);

		controller.setSelectedIndex(0);
	}
};
