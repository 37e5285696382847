/*
 * Moves the selected object within the main layer's id list by a signed offset and records the
 * reverse move for undo. The target position is clamped to the list bounds, and the offset is the
 * only serialized field.
 */
package com.ixrerel.PicSay.Action;

import com.ixrerel.PicSay.IntList;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;

import java.io.IOException;

public class ArrangeObjectAction extends BaseAction
{
	public ArrangeObjectAction setOffset(int offset)
	{
		this.offset = offset;
		return this;
	}

	@Override
	public void onPrepare(HistoryDocument owner)
	{
		ObjectSelectionController controller = (ObjectSelectionController)owner;

		int objectId = controller.getSelectedIndex();
		PicDocument doc = (PicDocument)controller.getOwner();
		final int mainLayerIndex = doc.getMainLayerId();

		// get index in main layer
		IntList parent = (IntList)doc.getLayer(mainLayerIndex);
		int index = parent.indexOf(objectId);
		// The sum is computed as a long and clamped to 0..size-1, e.g. index 1 with offset -5
		// gives 0, and index 1 with offset 10 in a list of 4 gives 3.
		long target = (long)index + offset;
		int newIndex = (int)(target < 0 ? 0 : Math.min(target, parent.getSize() - 1));
		// A move that lands on the same position changes nothing and records no history.
		if(index == newIndex)
			return;

		controller.checkVersion(this);
		if(controller.canSkip())
		{
			// The undo offset is the reverse step, e.g. a move from 3 to 1 records an offset of 2;
			// a top item with that same offset is reused.
			int diff = index - newIndex;

			BaseAction item = controller.getTopItem();
			if((item == null) || (item.getClass() != ArrangeObjectAction.class) ||
					(((ArrangeObjectAction)item).offset != diff))
				item = new ArrangeObjectAction().setOffset(diff);

			controller.removeChange(item);
		}

		// alter layer
		parent = (IntList)((PicDocument)controller.getOwnerObject()).getLayerCopy(mainLayerIndex);
		parent.removeAt(index);
		parent.insert(objectId, newIndex);
	}

	@Override
	public boolean canWrite(HistoryDocument owner, DataStream stream)
	{
		offset = stream.getSize();
		return true;
	}

	@Override
	public void write(HistoryDocument owner, DataStream stream) throws IOException
	{
		stream.writeInt(offset);
	}

	public int offset;
}
