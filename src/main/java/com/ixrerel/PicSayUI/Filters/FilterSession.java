/*
 * Ties a paint history controller to a filter, stored as owner, and a source layer. Its resume
 * check adds to the parent's: when isEmptyHistory holds, a reset task returned by resetChanges
 * blocks resuming. An unfinished task also gets resumeStartMethod as its completion target.
 */
package com.ixrerel.PicSayUI.Filters;


import com.ixrerel.PicSay.Filters.FilterBase;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.ObjectTask;

public class FilterSession extends PaintHistoryController {
	
	public FilterSession attach (FilterBase filter, LayoutItem src) {
		super.initialize(src);
		setOwner(filter);
		return this;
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
