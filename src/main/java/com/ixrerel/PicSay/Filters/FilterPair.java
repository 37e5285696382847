package com.ixrerel.PicSay.Filters;

import app.core.StateStore;
import com.ixrerel.Shared.HistoryDocument;

/**
 * Persists the start filter but restores into the current filter.
 */
public class FilterPair extends HistoryDocument {
	@Override
	public void saveState(StateStore store) {
		super.saveState(store);

		getStartFilter().writeState(store);
	}

	@Override
	public void loadState(StateStore store) {
		super.loadState(store);

		getCurrentFilter().readState(store);
	}

	FilterBase getStartFilter() {
		return (FilterBase)getOwner();
	}
	
	FilterBase getCurrentFilter() {
		return (FilterBase)getOwnerObject();
	}
}
