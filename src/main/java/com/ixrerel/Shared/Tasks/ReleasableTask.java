/*
 * Task base whose finish first unlinks the task from the Dependable it holds; release clears the
 * field, so repeated calls do nothing.
 */
package com.ixrerel.Shared.Tasks;

import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.ObjectTask;

public abstract class ReleasableTask extends ObjectTask {
	protected Dependable holder;

	@Override
	public void didFinish () {
		release();
		super.didFinish();
	}

	protected void release () {
		final Dependable media;
		if (null != (media = holder)) {
			media.removeLinkSynced(this);
			holder = null;
		}
	}
}
