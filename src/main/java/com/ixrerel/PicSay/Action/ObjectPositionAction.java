/*
 * Snapshots and restores the transform values of the selected layer. pushPosition records the
 * current values as a new ObjectPositionAction unless the top history item is already one, so a
 * run of moves keeps a single restore point. onPrepare pushes that snapshot before writing its own
 * values into a layer copy. Values are persisted as a count followed by that many floats.
 */
package com.ixrerel.PicSay.Action;

import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;

import java.io.IOException;

public class ObjectPositionAction extends BaseAction {

	public float[] values;

	/**
	 * Acts only when canSkip is true. It reads the layer through getLayer rather than getLayerCopy
	 * and captures its values before this change touches it.
	 */
	public static void pushPosition(HistoryDocument document) {
		ObjectSelectionController doc = (ObjectSelectionController)document;

		if (doc.canSkip()) {
			BaseAction skip = doc.getTopItem();
			if (skip == null || skip.getClass() != ObjectPositionAction.class) {
				int index = doc.getSelectedIndex();
				PicDocument pic = (PicDocument)doc.getOwner();
				Drawable2 obj = (Drawable2)pic.getLayer(index);
				// The first call, with a null array and -1, asks for the value count, and the
				// second fills an array of that size. When the count is zero, values stays null
				// and onPrepare leaves the matrix unchanged.
				int n = obj.getValues(null, -1);
				float[] values = null;
				if (n > 0) {
					values = new float[n];
					obj.getValues(values, n);
				}
				ObjectPositionAction a = new ObjectPositionAction();
				a.values = values;
				skip = a;
			}
			doc.removeChange(skip);
		}

	}
	
	@Override
	public void onPrepare(HistoryDocument document) {
		ObjectSelectionController doc = (ObjectSelectionController)document;
		doc.checkVersion(this);
		
		PicDocument pic = (PicDocument)doc.getOwnerObject();
		int index = doc.getSelectedIndex();
		
		pushPosition(doc);

		Drawable2 obj = (Drawable2)pic.getLayerCopy(index);
		obj.onTick(this, doc);
		if (values != null) obj.setMatrixValues(values, values.length);
	}

	@Override
	public boolean canWrite(HistoryDocument document, DataStream stream) {
		int n = stream.getSize();
		// A negative count or one above 32 rejects the record. A count of zero leaves values as it
		// was.
		if (n < 0 || n > 32) return false;					
		if (n > 0) {
			float[] values = new float[n];
			for (int i = 0; i < n; i++)
				values[i] = stream.readFloat();
			this.values = values; 
		}
		return true;
	}
	
	@Override
	public void write(HistoryDocument document, DataStream stream) throws IOException {
		int n = values != null ? values.length : 0;
		stream.writeInt(n);
		for (int i = 0; i < n; i++) stream.writeFloat(values[i]);			
	}

}
