/*
 * Adds an int apply value to a filter, compared or copied by merge; any nonzero value means
 * active, and reset sets it back to zero.
 */
package com.ixrerel.PicSay.Filters;

import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.SCKeyIntAction;
import com.ixrerel.Shared.SCKeyValueAction;

/**
 * Abstract filter which includes an apply property
 *
 */
public abstract class ApplyFilter extends FilterBase {
	public int apply;

	@Override
	public boolean merge(FilterBase sub, boolean applyValues) {
		boolean match = true;
		
		final ApplyFilter s = (ApplyFilter)sub;
		if (apply != s.apply) {
			// With applyValues false this only compares; either way a difference makes the result
			// false.
			if (applyValues) apply = s.apply;
			match = false;
		}
		
		return match;
	}

	@Override
	public boolean isActive(HistoryDocument document) {
		return apply != 0;
	}
	
	@Override
	public void reset(HistoryDocument document) {
		if (apply != 0) {
			SCKeyValueAction.applyTo(document, SCKeyIntAction.class, "apply");
			apply = 0;
		}
	}
}
