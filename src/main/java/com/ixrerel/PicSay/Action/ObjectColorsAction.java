/*
 * Stores up to six int values taken from a Drawable2 and later writes them back onto a copy of the
 * selected layer, pairing each value with a key that applyInts reports at that moment. loadColors
 * captures the values and onPrepare applies them. canWrite reads them from the stream as a count
 * followed by that many ints, and write stores them the same way, so the two methods must keep the
 * same order.
 */
package com.ixrerel.PicSay.Action;

import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;

import java.io.IOException;

public class ObjectColorsAction extends BaseAction {

	private int[] colors;

	public ObjectColorsAction() {
	}
	
	/**
	 * Asks obj to fill up to six key/value pairs and keeps only the first n values. When obj
	 * reports zero, colors keeps its earlier value, which is null on a fresh action.
	 */
	public ObjectColorsAction loadColors(Drawable2 obj) {
		int[] keys = new int[6];
		int[] values = new int[6];
		int n = obj.applyInts(keys, values, 0);
		if (n > 0) {
			colors = new int[n];
			System.arraycopy(values, 0, colors, 0, n);
		}
		return this;
	}

	@Override
	public void onPrepare(HistoryDocument document) {
		// Nothing was captured or read, so there is nothing to apply.
		if (colors == null)
			return;

		ObjectSelectionController doc = (ObjectSelectionController)document;

		int index = doc.getSelectedIndex();
		PicDocument pic = (PicDocument)doc.getOwnerObject();
		Drawable2 obj = (Drawable2)pic.getLayerCopy(index);
		obj.onTick(this, doc);

		int[] values = this.colors;

		int[] keys = new int[6];
		int count = obj.applyInts(keys, new int[keys.length], 0);
		
		Drawable2 target = obj;

		// Keys come fresh from the current object, and stored values are matched to them by
		// position. They are applied only when there are at least as many values as keys; for
		// example, 3 keys and 2 values applies nothing.
		if (count <= values.length) {
			for (int i = 0; i < count; i++)
				target.setSize(keys[i], values[i]);
		}
	}

	@Override
	public boolean canWrite(HistoryDocument document, DataStream stream) {
		int n = stream.getSize();
		// A count outside 0..6 rejects the record, and a count of zero clears colors.
		if (n < 0 || n > 6) return false;
		if (n == 0) {
			colors = null;			
		} else {
			int[] colors = new int[n];
			for (int i = 0; i < n; i++)
				colors[i] = stream.getSize();
			this.colors = colors;
		}
		return true;
	}
	
	@Override
	public void write(HistoryDocument document, DataStream stream) throws IOException {
		int[] colors = this.colors;
		int n = colors != null ? colors.length : 0;
		stream.writeInt(n);
		for (int i = 0; i < n; i++) {
			stream.writeInt(colors[i]);
		}
	}
}
