/*
 * Removes the latitude and longitude entries from the picture's bundle, creating the bundle if
 * needed. Before removing them it pushes their prior values as a SetBundleLocationAction through
 * pushLocation.
 */
package com.ixrerel.PicSay.Action;

import android.os.Bundle;

import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.HistoryDocument;

public class RemoveBundleLocationAction extends BaseAction {

	@Override
	public void onPrepare(HistoryDocument document) {
		
		SetBundleLocationAction.pushLocation(document);

		document.checkVersion(this);
		PicDocument pic = (PicDocument)document.getOwnerObject();
		Bundle b = pic.getOrCreateBundle();
		
        b.remove("latitude");
        b.remove("longitude");
	}
	
}
