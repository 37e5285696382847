/*
 * Puts latitude and longitude into the picture's bundle, creating the bundle if needed.
 * pushLocation first snapshots the current pair as a SetBundleLocationAction unless one already
 * tops the history, so repeated edits share one restore point. RemoveBundleLocationAction calls
 * the same helper. Both doubles are persisted after the base fields.
 */
package com.ixrerel.PicSay.Action;

import android.os.Bundle;

import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.DataStream;
import com.ixrerel.Shared.HistoryDocument;

import java.io.IOException;

public class SetBundleLocationAction extends BaseAction {

	double latitude;
	double longitude;
	
	/**
	 * Place an undo operation for { latitude, longitude } items in the bundle
	 */
    public static void pushLocation(HistoryDocument document) {
		if (document.canSkip()) {
			BaseAction sma = document.getTopItem();
			if (sma == null || sma.getClass() != SetBundleLocationAction.class) {
				PicDocument dd = (PicDocument)document.getOwner();
				Bundle b = dd.getBundleOrNull();

				SetBundleLocationAction a = new SetBundleLocationAction();

				// With no bundle, the pushed action keeps 0.0 for both fields, and
				// Bundle.getDouble also yields 0.0 for a missing key. Applying that action puts
				// 0.0 under both keys rather than removing them.
				if (b != null) {
					a.latitude = b.getDouble("latitude");
					a.longitude = b.getDouble("longitude");
				}

				sma = a;
			}		
			document.removeChange(sma);
		}
	}

	@Override
	public void onPrepare(HistoryDocument document) {
		pushLocation(document);

		// Runs after pushLocation, so the snapshot holds the values from before this change.
		document.checkVersion(this);
		PicDocument pic = (PicDocument)document.getOwnerObject();
		Bundle b = pic.getOrCreateBundle();
        b.putDouble("latitude", latitude);
        b.putDouble("longitude", longitude);
	}
	
	@Override
	public boolean canWrite(HistoryDocument document, DataStream stream) {
		if (!super.canWrite(document, stream)) return false;
		latitude = stream.readDouble();
		longitude = stream.readDouble();
		return true;
	}
	
	@Override
	public void write(HistoryDocument document, DataStream stream) throws IOException {
		super.write(document, stream);
		stream.writeDouble(latitude);
		stream.writeDouble(longitude);
	}
}
