/*
 * Records the addition of a drawable object to a PicDocument so it can be replayed and undone.
 * setObject or setObjectAt stores the object and a target position before the action runs.
 * onPrepare first pushes the inverse records when the controller allows it: one restores the
 * previous selection and one deletes the object. It then adds the object to the writable layer
 * table, puts its id into the main layer list and selects it. write and canWrite serialize, in the
 * same order, the insert index, a type tag, and a byte blob holding the id followed by the
 * object's own data.
 */
package com.ixrerel.PicSay.Action;

import com.ixrerel.PicSay.IntList;
import com.ixrerel.PicSay.NodeTable;
import com.ixrerel.PicSay.StickerDrawable;
import com.ixrerel.PicSay.ArcTextSticker;
import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.ShapeElement;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.SharedByteArrayOutputStream;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;

import app.core.ByteBlob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AddObjectAction extends BaseAction implements Countable
{
	@Override
	public int getCount()
	{
		// Reports the object's id as the count, so an object must be set or read before this is
		// called.
		return layer.id;
	}

	public AddObjectAction setObject(Drawable2 layer)
	{
		// An index of -1 makes onPrepare append the id to the end of the main layer.
		return setObjectAt(layer, -1);
	}

	public AddObjectAction setObjectAt(Drawable2 layer, int index)
	{
		// enter is called on every object this action keeps; canWrite does the same after a
		// successful read.
		layer.enter();
		this.layer = layer;
		insertIndex = index;
		return this;
	}

	@Override
	public void onPrepare(HistoryDocument owner)
	{
		ObjectSelectionController controller = (ObjectSelectionController)owner;
		Drawable2 layer = this.layer;

		controller.checkVersion(this);
		if(controller.canSkip())
		{
			// restore the previous selection on undo
			int selectedIndex = controller.getSelectedIndex();
			// A selected index of 0 is the no-selection value set by DeleteSelectedObjectAction,
			// so nothing needs restoring.
			if(selectedIndex != 0)
			{
				BaseAction item = controller.getTopItem();
				// Reuses a SelectObjectAction already on top of the history; otherwise a new one
				// captures the current selection.
				if((item == null) || (item.getClass() != SelectObjectAction.class))
				{
					item = new SelectObjectAction();
					((SelectObjectAction)item).objectIndex = selectedIndex;
				}
				controller.removeChange(item);
			}

			// undo removes the added object
			{
				BaseAction item = controller.getTopItem();
				if((item == null) || (item.getClass() != DeleteSelectedObjectAction.class))
					item = new DeleteSelectedObjectAction();
				controller.removeChange(item);
			}
		}

		PicDocument doc = (PicDocument)controller.getOwnerObject();
		NodeTable layers = doc.getWritableLayers();

		// The object is ticked before it joins the layer table and before its id is placed in the
		// main layer.
		layer.onTick(this, controller);
		layers.add(layer);

		// insert into the main layer
		int id = layer.id;
		IntList parent = (IntList)doc.getLayerCopy(doc.getMainLayerId());
		// Any negative index, including the default -1, appends; otherwise the id is inserted at
		// that position, e.g. insertIndex 2 makes it the third entry.
		if(insertIndex >= 0)
			parent.insert(id, insertIndex);
		else parent.add(id);

		controller.setSelectedIndex(id);
	}

	@Override
	public boolean canWrite(HistoryDocument owner, DataStream stream)
	{
		// Reads in the same order write uses: insert index, type tag, then blob.
		this.insertIndex = stream.getSize();

		// object type tag selects the layer class
		Drawable2 layer;
		int type = stream.getSize();
		// Each of the three recognised tags creates an empty object of one class; any other tag
		// rejects the record.
		if(type == 2003985506)
			layer = new ShapeElement();
		else if(type == 1952807028)
			layer = new ArcTextSticker();
		else if(type == 1886547824)
			layer = new StickerDrawable();
		else return false;

		ByteBlob b = stream.readBytes();
		// The blob must hold at least the four-byte id; a missing or shorter blob fails.
		if((b != null) && (b.getLength() >= 4))
		{
			// this.layer is assigned only after readFrom returns, so a read exception is swallowed
			// and leaves the field unchanged.
			try {
				DataInputStream data = new DataInputStream(new ByteArrayInputStream(b.getBytes()));
				layer.id = data.readInt();
				layer.readFrom(data, b.getLength());
				this.layer = layer;
				layer.enter();
			} catch(Exception ex) {}

			return (this.layer != null);
		}

		return false;
	}

	@Override
	public void write(HistoryDocument owner, DataStream stream) throws IOException
	{
		stream.writeInt(insertIndex);
		stream.writeInt(layer.getType());

		// tmp is built over the stream's own buffer, and the blob length is taken from
		// data.size(), the count of bytes written through data.
		byte[] buffer = stream.getBuffer();
		ByteArrayOutputStream tmp = new SharedByteArrayOutputStream(buffer);
		DataOutputStream data = new DataOutputStream(tmp);

		data.writeInt(layer.id);
		layer.writeTo(data);

		ByteBlob blob = new ByteBlob(tmp.toByteArray(), data.size());
		stream.writeBytes(blob);
	}

	int insertIndex = -1;
	Drawable2 layer;
}
