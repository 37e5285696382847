package com.ixrerel.PicSayUI.Filters;

import app.core.StateStore;

import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.ObjectTask;

public class FilterSession extends PaintHistoryController {
	
	public FilterSession attach (FilterBase filter, LayoutItem src) {
		super.initialize(src);
		setOwner(filter);
		return this;
	}

	
	@Override
	public void saveState (StateStore state) {
		// The filter's state is saved before the superclass state, and loadState restores in the
		// same order.
		getFilterState().saveState(state);
		super.saveState(state);
	}
	@Override
	public void loadState (StateStore state) {
		getFilter().loadState(state);
		super.loadState(state);
	}
	
	FilterBase getFilter() {
		return (FilterBase)getOwnerObject();
	}
	
	@Override
	public boolean shouldResume () {
		boolean canResume = super.shouldResume();
		if (canResume && !isEmptyHistory()) {
			ObjectTask task = resetChanges(false);
			if (task != null) {
				// resume once the pending task has finished
				if (!task.isFinished()) {
					task.addTarget(this, resumeStartMethod);
				}
				canResume = false;
			}
		}
		return canResume;
	}

	FilterBase getFilterState() {
		return (FilterBase) getOwner();
	}


	
	
}
