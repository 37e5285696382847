/*
 * Pairs a start filter, taken from getOwner, with a current filter, taken from getOwnerObject.
 * Saving writes the start filter after the base state; restoring reads into the current filter.
 */
package com.ixrerel.PicSay.Filters;

import app.core.StateStore;
import com.ixrerel.Shared.HistoryDocument;

public class FilterPair extends HistoryDocument {
	@Override
	public void saveState(StateStore store) {
		super.saveState(store);

		getStartFilter().save(store);
	}

	@Override
	public void restoreState(StateStore store) {
		super.restoreState(store);

		getCurrentFilter().restore(store);
	}

	FilterBase getStartFilter() {
		return (FilterBase)getOwner();
	}
	
	FilterBase getCurrentFilter() {
		return (FilterBase)getOwnerObject();
	}
}
